/*
 * Exercises the indexer end to end: each test builds its inputs in a fresh temporary directory,
 * either from fixture class files read off the test classpath or from jars assembled in memory,
 * then starts Main with its JSON and raw outputs pointed into that directory. Most tests run Main
 * in-process through index(). The nested-archive and failing-scheme tests use runInChildJvm()
 * instead, so that the process's temporary directory and exit status can be checked. The written
 * out.json is parsed by readOutput() with duplicate keys rejected, and classIndex(), method(),
 * find() and entryHash() walk it, failing with an AssertionError when a wanted node is absent.
 */
package com.atlassian.codeindexer.indexer.main;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the indexer as Main starts it, on fixture class files and on files made here, and reads the
 * JSON that it writes.
 */
class MainTest {

    /**
     * Dotted package prefix of the fixtures. classIndex() matches it plus a simple name against
     * the dotted class names in the output, and fixture() turns it into a resource path by
     * replacing dots with slashes.
     */
    private static final String FIXTURES = "com.atlassian.codeindexer.test.fixtures.";

    /**
     * JUnit makes a new directory for each test, so out.json, raw and tmp start absent and no test
     * sees another's output.
     */
    @TempDir
    Path work;

    @Test
    void indexesADirectoryOfClassFiles() throws Exception {
        // Only the eight fixtures below go into this directory, which is why the root later has
        // exactly 8 entries.
        final Path classes = Files.createDirectory(work.resolve("classes"));
        for (final String name : Arrays.asList("ClassWithInterface", "ClassWithExceptionThrowingMethods",
                "ClassWithAnnotations", "ClassWithNestedAnnotations", "UsesAnEnum", "ClassWithArrayOfNumberField",
                "ClassWithStringLiterals", "ClassWithNonAsciiField")) {
            // The files sit directly in the directory, not in package folders, yet classIndex()
            // finds them by full dotted name, so the class name in the output comes from the
            // bytes, not from the file path.
            Files.write(classes.resolve(name + ".class"), fixture(name));
        }

        final JsonNode json = index(classes.toString());

        final JsonNode withInterface = classIndex(json, "ClassWithInterface");
        // Version and superclass come from the class header. Interface names are dotted, while the
        // exception names checked next keep slashes and annotation descriptors keep the L...;
        // form.
        assertEquals(52, withInterface.get("version").asInt());
        assertEquals("java.lang.Object", withInterface.get("superName").asText());
        assertEquals("[\"java.lang.Runnable\"]", withInterface.get("interfaces").toString());

        final JsonNode throwing = method(classIndex(json, "ClassWithExceptionThrowingMethods"), "throwsCheckedException");
        assertEquals("[\"java/lang/Exception\"]", throwing.get("exceptions").toString());

        final JsonNode annotated = classIndex(json, "ClassWithAnnotations");
        assertEquals("Ljavax/persistence/Entity;", annotated.at("/annotations/0/descriptor").asText());
        assertEquals("RUNTIME", annotated.at("/annotations/0/retentionPolicy").asText());
        assertEquals("Ljavax/persistence/Lob;", method(annotated, "someMethod").at("/annotations/0/descriptor").asText());
        // The first field's annotation has two pairs: the enum-valued one carries typeName and
        // constantName, and the string-valued one carries valueType and stringifiedValue. The
        // suppression test below reuses this field.
        final JsonNode generatedValue = annotated.at("/fields/0/annotations/0/elementValuePairs");
        assertEquals("strategy", generatedValue.at("/0/elementName").asText());
        assertEquals("Ljavax/persistence/GenerationType;", generatedValue.at("/0/typeName").asText());
        assertEquals("IDENTITY", generatedValue.at("/0/constantName").asText());
        assertEquals("generator", generatedValue.at("/1/elementName").asText());
        assertEquals("TYPE_STRING", generatedValue.at("/1/valueType").asText());
        assertEquals("generator", generatedValue.at("/1/stringifiedValue").asText());

        // A nested annotation is written as the annotationValue of the outer pair, with
        // retentionPolicy NESTED in place of a retention of its own.
        final JsonNode nested = method(classIndex(json, "ClassWithNestedAnnotations"), "someMethod").at("/annotations/0");
        assertEquals("CLASS", nested.get("retentionPolicy").asText());
        assertEquals("value", nested.at("/elementValuePairs/0/elementName").asText());
        assertEquals("Ljavax/annotation/Generated;", nested.at("/elementValuePairs/0/annotationValue/descriptor").asText());
        assertEquals("NESTED", nested.at("/elementValuePairs/0/annotationValue/retentionPolicy").asText());

        final JsonNode getAnEnum = method(classIndex(json, "UsesAnEnum"), "getAnEnum");
        // contains() compares compact JSON text, so every property and its order must match.
        // Invocation owners are expected in dotted form, while the field-access owner and both
        // descriptors keep slashes.
        assertTrue(contains(getAnEnum.get("invocations"),
                "{\"opcode\":184,\"owner\":\"" + FIXTURES + "AnEnum\",\"name\":\"doStaticThing\",\"descriptor\":\"()Ljava/lang/String;\",\"itf\":false}"));
        assertTrue(contains(getAnEnum.get("fieldAccesses"),
                "{\"opcode\":178,\"owner\":\"com/atlassian/codeindexer/test/fixtures/AnEnum\",\"name\":\"VALUE1\",\"descriptor\":\"L"
                        + "com/atlassian/codeindexer/test/fixtures/AnEnum;\"}"));

        final JsonNode arrayField = classIndex(json, "ClassWithArrayOfNumberField");
        assertEquals("[Ljava/lang/Number;", arrayField.at("/fields/0/descriptor").asText());
        // The field's descriptor keeps the array form, but classUsages records the element class,
        // dotted.
        assertTrue(contains(arrayField.get("classUsages"), "\"java.lang.Number\""));

        final JsonNode literals = classIndex(json, "ClassWithStringLiterals").get("stringLiterals");
        assertTrue(contains(literals, "\"drones\""));
        assertTrue(contains(literals, "\"they will not control us\""));
        assertTrue(contains(literals, "\"resistance\""));
        assertTrue(contains(literals, "\"hullabaloo\""));
        // Checks that non-ASCII characters survive into the UTF-8 JSON unchanged.
        assertTrue(contains(classIndex(json, "ClassWithNonAsciiField").get("stringLiterals"),
                "\"We hopè you find it inform@tiv€\""));

        // The first root is the walked directory, identified by its URI. Each of its 8 entries has
        // a path relative to it and the SHA-1 hex of that file's bytes, which is recomputed here
        // with sha1().
        final JsonNode root = json.at("/roots/0");
        assertEquals(classes.toUri().toString(), root.get("uri").asText());
        assertEquals(8, root.get("entries").size());
        for (final JsonNode entry : root.get("entries")) {
            assertEquals(sha1(Files.readAllBytes(classes.resolve(entry.get("path").asText()))), entry.get("hash").asText());
        }
    }

    @Test
    void resolvesMethodReferencesToTheReferencedMethodsInvocation() throws Exception {
        final Path classes = Files.createDirectory(work.resolve("classes"));
        for (final String name : Arrays.asList("ClassWithMethodReferenceInvocation",
                "ClassWithMethodReferenceAsMethodParameterByInterface", "ScalaClassWithMethodReference",
                "ClassWithConstructorReference")) {
            Files.write(classes.resolve(name + ".class"), fixture(name));
        }

        final JsonNode json = index(classes.toString());

        // For each way of creating a method or constructor reference, the referenced method
        // itself, with its owner, descriptor and interface flag, must appear among the invocations
        // of the method that creates the reference. A constructor shows up under the name <init>.
        assertTrue(contains(method(classIndex(json, "ClassWithMethodReferenceInvocation"), "invokesMethodReference").get("invocations"),
                "{\"opcode\":182,\"owner\":\"" + FIXTURES + "BoolGetterImpl\",\"name\":\"getBool\",\"descriptor\":\"()Z\",\"itf\":false}"));
        assertTrue(contains(method(classIndex(json, "ClassWithMethodReferenceAsMethodParameterByInterface"),
                        "passesMethodReferenceAsParameter").get("invocations"),
                "{\"opcode\":185,\"owner\":\"" + FIXTURES + "BoolGetter\",\"name\":\"getBool\",\"descriptor\":\"()Z\",\"itf\":true}"));
        assertTrue(contains(method(classIndex(json, "ClassWithConstructorReference"), "createsThroughConstructorReference").get("invocations"),
                "{\"opcode\":183,\"owner\":\"" + FIXTURES + "BoolGetterImpl\",\"name\":\"<init>\",\"descriptor\":\"()V\",\"itf\":false}"));
        final JsonNode scala = method(classIndex(json, "ScalaClassWithMethodReference"), "passesMethodReferenceAsParameter");
        // The Scala fixture's reference goes to a method of the class itself, so only the opcode,
        // the owner and the name prefix are matched, and the rest of the generated name is left
        // open.
        assertTrue(StreamSupport.stream(scala.get("invocations").spliterator(), false).anyMatch(invocation ->
                invocation.get("opcode").asInt() == 184
                        && (FIXTURES + "ScalaClassWithMethodReference").equals(invocation.get("owner").asText())
                        && invocation.get("name").asText().startsWith("$anonfun$passesMethodReferenceAsParameter")));
    }

    @Test
    void walksNestedArchivesOnceEachWithinTheBlacklistAndLimit() throws Exception {
        // EmptyClass is in both jars, at different paths but with identical bytes, so both
        // occurrences hash to one resource key; readOutput() would fail if that key were written
        // twice.
        final byte[] inner = jar("EmptyClass.class", fixture("EmptyClass"),
                "ClassWithStringField.class", fixture("ClassWithStringField"));
        final byte[] outer = jar("ClassWithInterface.class", fixture("ClassWithInterface"),
                "copy/EmptyClass.class", fixture("EmptyClass"),
                "lib/inner.jar", inner);
        final Path outerJar = Files.write(work.resolve("outer.jar"), outer);

        // Run as its own program, so that the temporary copy of a nested archive is gone once it
        // has ended.
        final Process child = runInChildJvm(outerJar.toString());
        // stdout and stderr share one pipe. Draining it before waitFor keeps the child from
        // blocking on a full pipe.
        ByteStreams.exhaust(child.getInputStream());
        assertEquals(0, child.waitFor());
        // runInChildJvm() set this directory as java.io.tmpdir, so an empty listing means every
        // temporary copy of the nested jar was removed by the time the program ended.
        assertArrayEquals(new String[0], work.resolve("tmp").toFile().list());

        // The JSON reader refuses a resource that is written twice.
        final JsonNode json = readOutput();
        // Resources are keyed by the SHA-1 of their bytes. The outer jar's archive index lists all
        // three entries, and they are sorted here so that walk order does not matter.
        final JsonNode outerEntries = json.at("/resources/" + sha1(outer) + "/indexes/archive/entries");
        assertEquals(Arrays.asList("ClassWithInterface.class", "copy/EmptyClass.class", "lib/inner.jar"), paths(outerEntries));
        // The nested jar's entry carries the hash of the inner bytes, which is the key of the
        // inner jar's own resource with its two entries.
        assertEquals(sha1(inner), entryHash(outerEntries, "lib/inner.jar").asText());
        assertEquals(2, json.at("/resources/" + sha1(inner) + "/indexes/archive/entries").size());
        assertNotNull(classIndex(json, "ClassWithStringField"));
        // The walked root is the jar file itself, so its single entry is hashed over the whole
        // outer jar.
        assertEquals(sha1(outer), json.at("/roots/0/entries/0/hash").asText());

        // The blacklist is a file of regular expressions, one per line, passed by URI. A match on
        // the nested jar leaves its entry with a null hash and writes no resource for its bytes.
        final Path blacklist = Files.write(work.resolve("blacklist.txt"), "inner\\.jar\n".getBytes(StandardCharsets.UTF_8));
        final JsonNode blacklisted = index("--com.atlassian.codeindexer.blacklist=" + blacklist.toUri(), outerJar.toString());
        assertTrue(entryHash(blacklisted.at("/resources/" + sha1(outer) + "/indexes/archive/entries"), "lib/inner.jar").isNull());
        assertTrue(blacklisted.at("/resources/" + sha1(inner)).isMissingNode());

        final Path jars = Files.createDirectory(work.resolve("jars"));
        Files.write(jars.resolve("a.jar"), inner);
        Files.write(jars.resolve("b.jar"), outer);
        // With two jars under one root and an archive limit of 1, only one root entry may end up
        // opened, which is counted here as an entry with a non-null hash.
        final JsonNode limited = index("--com.atlassian.codeindexer.core.archiveIndexLimit=1", jars.toString());
        final long opened = StreamSupport.stream(limited.at("/roots/0/entries").spliterator(), false)
                .filter(entry -> !entry.get("hash").isNull()).count();
        assertEquals(1, opened);
    }

    @Test
    void keepsRawXmlUnderItsHashInAnEmptiedRawOutput() throws Exception {
        // An XML file gets a resource with its size and no indexes, and its bytes are copied into
        // the raw output under their SHA-1.
        final byte[] xml = "<plugin key=\"x\"/>".getBytes(StandardCharsets.UTF_8);
        final Path file = Files.write(work.resolve("plugin.xml"), xml);
        // A file placed in the raw output beforehand must be gone after the run, so the raw
        // directory is emptied before writing.
        final Path stale = Files.write(Files.createDirectory(work.resolve("raw")).resolve("stale"), xml);

        final JsonNode json = index(file.toString());

        assertEquals(xml.length, json.at("/resources/" + sha1(xml) + "/size").asInt());
        assertEquals(0, json.at("/resources/" + sha1(xml) + "/indexes").size());
        assertTrue(Arrays.equals(xml, Files.readAllBytes(work.resolve("raw").resolve(sha1(xml)))));
        assertFalse(Files.exists(stale));
    }

    @Test
    void writesSuppressedAnnotationElementsWithoutTheirValue() throws Exception {
        final Path classFile = Files.write(work.resolve("ClassWithAnnotations.class"), fixture("ClassWithAnnotations"));
        // Each suppression line gives an annotation class pattern, then '#', then an element name.
        final Path suppressed = Files.write(work.resolve("suppressed.txt"),
                "# generator names are internal\njavax\\.persistence\\.GeneratedValue#generator\n".getBytes(StandardCharsets.UTF_8));

        final JsonNode json = index("--com.atlassian.codeindexer.suppressedAnnotations=" + suppressed.toUri(), classFile.toString());

        final JsonNode pairs = classIndex(json, "ClassWithAnnotations").at("/fields/0/annotations/0/elementValuePairs");
        assertEquals("IDENTITY", pairs.at("/0/constantName").asText());
        // The suppressed pair keeps only its elementName, while the other pair of the same
        // annotation is written in full.
        assertEquals("{\"elementName\":\"generator\"}", pairs.get(1).toString());
    }

    @Test
    void endsWithStatusOneForASchemeWithoutScanner() throws Exception {
        // Runs in a child JVM so the exit status can be read. An input with the http scheme ends
        // the program with status 1 and the message in its merged output, and that output is shown
        // if the assertion fails.
        final Process process = runInChildJvm("http://localhost/app.jar");
        final String output = new String(ByteStreams.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);

        assertEquals(1, process.waitFor());
        assertTrue(output.contains("No scanner is registered for scheme:http"), output);
    }

    /**
     * Output locations come first, then the caller's options and inputs. close() ends the Spring
     * context before the file is read, and each call overwrites out.json.
     */
    private JsonNode index(final String... args) throws IOException {
        final List<String> allArgs = new ArrayList<>(Arrays.asList(
                "--com.atlassian.codeindexer.jsonOutput=" + work.resolve("out.json"),
                "--com.atlassian.codeindexer.rawOutput=" + work.resolve("raw")));
        allArgs.addAll(Arrays.asList(args));
        SpringApplication.run(Main.class, allArgs.toArray(new String[0])).close();
        return readOutput();
    }

    private JsonNode readOutput() throws IOException {
        // STRICT_DUPLICATE_DETECTION makes readTree throw on a key repeated within one object, for
        // example a resource hash written twice.
        return new ObjectMapper().enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION).readTree(work.resolve("out.json").toFile());
    }

    private Process runInChildJvm(final String... args) throws IOException {
        // Starts java from the running JVM's home with the test classpath, the same output options
        // as index(), and a tmp directory under work as java.io.tmpdir. The caller must drain the
        // output and wait for the process.
        final List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + Files.createDirectories(work.resolve("tmp")),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "--com.atlassian.codeindexer.jsonOutput=" + work.resolve("out.json"),
                "--com.atlassian.codeindexer.rawOutput=" + work.resolve("raw")));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static JsonNode classIndex(final JsonNode json, final String simpleName) {
        // Iterating the resources object visits its values. path() yields a missing node for a
        // resource without a class index, and its empty name never matches.
        for (final JsonNode resource : json.get("resources")) {
            final JsonNode classData = resource.at("/indexes/class");
            if ((FIXTURES + simpleName).equals(classData.path("name").asText())) {
                return classData;
            }
        }
        throw new AssertionError("No class index for " + simpleName);
    }

    private static JsonNode method(final JsonNode classData, final String name) {
        return find(classData.get("methods"), "name", name);
    }

    private static JsonNode entryHash(final JsonNode entries, final String path) {
        return find(entries, "path", path).get("hash");
    }

    private static JsonNode find(final JsonNode array, final String field, final String value) {
        // Returns the first element whose field text equals value; every element searched must
        // have that field.
        for (final JsonNode element : array) {
            if (value.equals(element.get(field).asText())) {
                return element;
            }
        }
        throw new AssertionError("No " + field + " " + value + " in " + array);
    }

    private static boolean contains(final JsonNode array, final String json) {
        // Compares each element's compact JSON text with the expected string.
        return StreamSupport.stream(array.spliterator(), false).anyMatch(node -> json.equals(node.toString()));
    }

    private static List<String> paths(final JsonNode entries) {
        // Sorted so the check does not depend on the order in which entries were written.
        return StreamSupport.stream(entries.spliterator(), false).map(entry -> entry.get("path").asText())
                .sorted().collect(Collectors.toList());
    }

    private static byte[] fixture(final String simpleName) throws IOException {
        // Dots become slashes and .class is appended, giving an absolute classpath resource name.
        try (InputStream in = MainTest.class.getResourceAsStream("/" + (FIXTURES + simpleName).replace('.', '/') + ".class")) {
            return ByteStreams.toByteArray(in);
        }
    }

    private static byte[] jar(final Object... namesAndContents) throws IOException {
        // Arguments alternate between entry name and content, so their count must be even. The zip
        // is closed before toByteArray so that the archive's closing records are included.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                zip.write((byte[]) namesAndContents[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    private static String sha1(final byte[] bytes) {
        // Lowercase hex of the SHA-1, the same form as the hashes the indexer writes, as the
        // assertions comparing them show.
        return Hashing.sha1().hashBytes(bytes).toString();
    }
}
