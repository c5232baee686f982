/*
 * Checks lookups in localized.properties files: a neutral root file per folder, a subfolder per
 * language, and a child manager that falls back to a parent manager. Besides the core resources,
 * each test builds its files in a temporary folder.
 */
package com.jalnedor.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.garvivel.core.CoreResources;
import com.jalnedor.resources.ResourceManager.Language;

public class ResourceManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates missing folders first, which the language subfolders such as "fr" need.
	 */
	private void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void coreResourcesResolveThroughTheEngineAndFoundationChain() {
		assertEquals("Default", CoreResources.resources.getString("general.default"));
		// Asking for Arabic still yields the English "OK".
		assertEquals("OK", CoreResources.resources.getStringFor("general.ok", Language.ARABIC));
		assertNotNull(CoreResources.resources.getFormattedString("KillerFeature.Warn", "Game", "5 mn"));
	}

	@Test
	public void languageFallsBackToTheNeutralRootAndToTheParent() throws Exception {
		File parentDir = folder.newFolder("parent");
		File childDir = folder.newFolder("child");
		write(new File(parentDir, "localized.properties"), "shared=parent root\n");
		write(new File(parentDir, "fr/localized.properties"), "shared=parent fr\nonly.parent=p\n");
		write(new File(childDir, "localized.properties"), "greeting=hello\nwith.arg=n={0}\n");
		write(new File(childDir, "fr/localized.properties"), "greeting=bonjour\n");

		ResourceManager parent = new ResourceManager(parentDir);
		ResourceManager child = new ResourceManager(childDir, parent);

		// With French, lookups go child fr, then child root, then parent fr: greeting from child
		// fr, shared and only.parent from parent fr.
		child.setLanguage(Language.FRENCH);
		assertEquals("bonjour", child.getString("greeting"));
		assertEquals("parent fr", child.getString("shared"));
		assertEquals("p", child.getString("only.parent"));

		// With English there is no language subfolder, so child root and then parent root answer;
		// only.parent exists only in the parent's fr file and is not found.
		child.setLanguage(Language.ENGLISH);
		assertEquals("hello", child.getString("greeting"));
		assertEquals("parent root", child.getString("shared"));
		assertNull(child.getString("only.parent"));
		// {0} is replaced by the argument, so 3 gives "n=3".
		assertEquals("n=3", child.getFormattedString("with.arg", 3));
	}

	@Test
	public void aLineWithoutEqualsMakesTheWholeFileUnusable() throws Exception {
		File dir = folder.newFolder("bad");
		write(new File(dir, "localized.properties"), "good=1\nno separator here\n");
		// The second line has no "=", and even the valid key before it is not found.
		assertNull(new ResourceManager(dir).getStringFor("good", null));
	}
}
