#!/bin/sh
echo "tracker 1.0"
