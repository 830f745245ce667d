/*
 * Tests UpdatePropertyTask by running it inside Ant and then checking the properties files it
 * leaves behind. Each test writes its input file into a temporary folder and calls run() with a
 * target and user properties. It then checks the result in one of two ways: by reading the file
 * back as Latin-1 text to compare exact bytes or the header, or by loading it into Properties to
 * check keys. Because run() returns only error-level log output, failures are checked by
 * substring. The last test also calls two task instances directly and uses a listener to nest one
 * run inside the other.
 */
package com.zenlatix.ant.custom.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the task through Ant, from the example's build file or from src/test/resources/build.xml. */
public class UpdatePropertyTaskTest {

    /**
     * A relative path, so it resolves against the working directory; the tests must run from the
     * project root.
     */
    private static final File TEST_BUILD = new File("src/test/resources/build.xml");

    /**
     * Serves as both input and exact expected content, so an equal read proves the file was not
     * rewritten.
     */
    private static final String LABEL_A = "module.label=a\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exampleFillsTheFourKeysUnderTheHeader() throws Exception {
	File file = this.write("module.properties", "display.name=Old\n");

	// An empty return means nothing was logged at error level. The class name is expected to come
	// out of the component path.
	assertEquals("", this.run(new File("example/build.xml"), "update", "module.file", file.getPath(),
		"module.component", "x.build.classes.com.acme.FooModuleComponent.class"));

	Properties props = this.load(file);
	assertEquals("com.acme.FooModuleComponent", props.getProperty("component.class"));
	assertEquals("file", props.getProperty("module.category"));
	assertEquals("sample", props.getProperty("module.label"));
	assertEquals("Sample", props.getProperty("display.name"));
	// display.name is replaced rather than added beside the old value, so exactly four keys
	// remain.
	assertEquals(4, props.size());
	assertTrue(this.read(file).startsWith("#####"));
    }

    @Test
    public void sameValueLeavesTheFileAndOverWriteRewritesIt() throws Exception {
	File file = this.write("module.properties", LABEL_A);

	this.run(TEST_BUILD, "set", "file", file.getPath(), "key", "module.label", "value", "a");
	// With overWrite "TRUE" the bytes stay identical; only lowercase "true" on the next call
	// rewrites the file with its header.
	this.run(TEST_BUILD, "set", "file", file.getPath(), "key", "module.label", "value", "a", "overWrite", "TRUE");
	assertEquals(LABEL_A, this.read(file));

	this.run(TEST_BUILD, "set", "file", file.getPath(), "key", "module.label", "value", "a", "overWrite", "true");
	assertTrue(this.read(file).startsWith("#####"));
	assertEquals("a", this.load(file).getProperty("module.label"));
    }

    @Test
    public void badOrMissingComponentPathIsLoggedAndLeavesTheFile() throws Exception {
	File file = this.write("module.properties", LABEL_A);

	String errors = this.run(TEST_BUILD, "set", "file", file.getPath(), "key", "component.class", "value",
		"x.classes.com.acme.Foo.class");
	// The rejected path is expected to appear in brackets in the error text.
	assertTrue(errors, errors.contains("[x.classes.com.acme.Foo.class]"));

	// The no-value target leaves the value unset, and the file must still be untouched afterwards.
	errors = this.run(TEST_BUILD, "no-value", "file", file.getPath());
	assertTrue(errors, errors.contains("ModuleComponent"));
	assertEquals(LABEL_A, this.read(file));
    }

    @Test
    public void missingFileIsLoggedAndNotCreated() throws Exception {
	File file = new File(this.folder.getRoot(), "missing.properties");

	String errors = this.run(TEST_BUILD, "set", "file", file.getPath(), "key", "module.label", "value", "a");
	assertTrue(errors, errors.contains(file.getPath()));
	assertFalse(file.exists());
    }

    @Test
    public void eachFileKeepsItsOwnKeys() throws Exception {
	File a = this.write("a.properties", "display.name=Alpha\nextra.a=1\n");
	File b = this.write("b.properties", "module.label=b\n");

	// b picks up a's display.name, keeps its own label, and gains nothing else: two keys, with no
	// extra.a.
	this.run(TEST_BUILD, "two-files", "dir", this.folder.getRoot().getPath());
	Properties props = this.load(b);
	assertEquals("Alpha", props.getProperty("display.name"));
	assertEquals("b", props.getProperty("module.label"));
	assertEquals(2, props.size());

	// Two tasks side by side, as under <parallel>: b's runs while a's is between load and save.
	Project project = new Project();
	final UpdatePropertyTask first = new UpdatePropertyTask();
	final UpdatePropertyTask second = new UpdatePropertyTask();
	first.setProject(project);
	first.setFile(a.getPath());
	first.setKey("module.category");
	first.setValue("file");
	second.setProject(project);
	second.setFile(b.getPath());
	second.setKey("module.category");
	second.setValue("network");
	project.addBuildListener(new DefaultLogger() {
	    @Override
	    public void messageLogged(BuildEvent event) {
		// Only messages from the first task trigger the second, so the second task's own messages
		// cause no recursion.
		if (event.getTask() == first) {
		    second.execute();
		}
	    }
	});
	first.execute();
	props = this.load(a);
	assertEquals("1", props.getProperty("extra.a"));
	// Neither direct task sets module.label, so this value must come from the earlier two-files
	// run.
	assertEquals("a", props.getProperty("module.label"));
	assertEquals("file", props.getProperty("module.category"));
	assertEquals("network", this.load(b).getProperty("module.category"));
    }

    /** Runs a target with the given user properties; a failed build throws. Returns what was logged as an error. */
    private String run(File buildFile, String target, String... properties) {
	ByteArrayOutputStream errors = new ByteArrayOutputStream();
	DefaultLogger logger = new DefaultLogger();
	// Only error-level messages pass the filter; normal output goes to a discarded buffer.
	logger.setMessageOutputLevel(Project.MSG_ERR);
	logger.setOutputPrintStream(new PrintStream(new ByteArrayOutputStream()));
	logger.setErrorPrintStream(new PrintStream(errors));

	Project project = new Project();
	project.addBuildListener(logger);
	// User properties are set after init but before the build file is parsed, so the file's own
	// property tags cannot override them.
	project.init();
	// Arguments come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	for (int i = 0; i < properties.length; i += 2) {
	    project.setUserProperty(properties[i], properties[i + 1]);
	}
	ProjectHelper.configureProject(project, buildFile);
	// A BuildException propagates here and fails the calling test.
	project.executeTarget(target);
	return errors.toString();
    }

    private File write(String name, String content) throws Exception {
	File file = new File(this.folder.getRoot(), name);
	// Writing and reading both use ISO-8859-1, so bytes round-trip exactly for the content
	// comparisons.
	Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
	return file;
    }

    private String read(File file) throws Exception {
	return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    private Properties load(File file) throws Exception {
	Properties props = new Properties();
	props.load(new StringReader(this.read(file)));
	return props;
    }
}
