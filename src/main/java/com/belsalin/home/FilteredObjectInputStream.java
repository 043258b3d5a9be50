/*
 * Restricts deserialization to a fixed set of classes: ObjectInputStream calls resolveClass for
 * every class descriptor it reads, and this override rejects any other name before the class is
 * loaded.
 */
package com.belsalin.home;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads object streams that other apps can write, such as themes on the SD card and copied text on
 * the clipboard. Only the app's own classes, strings and lists are resolved, so no other class is
 * created while reading.
 */
public class FilteredObjectInputStream extends ObjectInputStream {

	public FilteredObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String name = desc.getName();
		// Enum constants carry java.lang.Enum as the superclass descriptor of their enum type, so
		// it must pass for the app's enums to be read.
		if (!name.startsWith("com.belsalin.") && !name.equals("java.lang.Enum") && !name.equals("java.util.ArrayList"))
			throw new InvalidClassException(name, "not a class of a theme or a copied block");
		return super.resolveClass(desc);
	}
}
