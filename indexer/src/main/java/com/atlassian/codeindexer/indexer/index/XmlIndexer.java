/*
 * Claims paths ending in ".xml" under the name "xml"; keepRaw reports true and index returns null,
 * so no structured data is produced for these files.
 */
package com.atlassian.codeindexer.indexer.index;

import java.nio.file.Path;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class XmlIndexer implements Indexer
{
    private static final Logger log = LoggerFactory.getLogger(XmlIndexer.class);

    @Override
    public String getName()
    {
        return "xml";
    }

    @Override
    public boolean keepRaw()
    {
        return true;
    }

    @Override
    public Object index(Path file)
    {
        return null;
    }

    @Override
    public boolean handles(Path path)
    {
        return path.toString().endsWith(".xml");
    }
}
