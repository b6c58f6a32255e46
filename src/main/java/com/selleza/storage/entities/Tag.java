/*
 * Wraps a tag string that has been checked, because the constructor rejects any value that fails
 * ensureTagValueIsCorrect. Jackson reads and writes tags through custom serializer classes.
 * Equality and hashing ignore letter case, as DEFAULT_COMPARATOR does, so tags that differ only in
 * case count as one in sets and maps.
 */
package com.selleza.storage.entities;

import com.selleza.serializers.TagDeserializer;
import com.selleza.serializers.TagSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.beans.ConstructorProperties;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

@JsonSerialize(using = TagSerializer.class)
@JsonDeserialize(using = TagDeserializer.class)
public final class Tag {
	private static final int MAX_TAG_LENGTH = 100;
	/**
	 * Allows a letter followed by 2 to 99 word characters, for a total length of 3 to 100. For
	 * example "ab1" passes, while "a1" and "1ab" fail.
	 */
	public static final Pattern TAG_REGEX = Pattern.compile("^[a-zA-Z]\\w{2,"+(MAX_TAG_LENGTH-1)+"}$");
	public static final Comparator<Tag> DEFAULT_COMPARATOR = Comparator.comparing(Tag::getValue, String.CASE_INSENSITIVE_ORDER);

	@ConstructorProperties("value")
	public Tag(String value) {
		ensureTagValueIsCorrect(value);
		this.value = value;
	}

	public static void ensureTagValueIsCorrect(String value) {
		Objects.requireNonNull(value, "Tag value cannot be null");

		if (value.isEmpty()) {
			throw new IllegalArgumentException("Tag value cannot be empty.");
		}

		if (value.length() > MAX_TAG_LENGTH) {
			throw new IllegalArgumentException("Tag value is too long");
		}

		if (!TAG_REGEX.matcher(value).matches()) {
			throw new IllegalArgumentException("Tag value is incorrect.");
		}
	}

	private final String value;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Tag tag = (Tag) o;
		return tag.value.equalsIgnoreCase(value);
	}

	@Override
	public int hashCode() {
		// Lower-casing with Locale.ROOT keeps hashCode in step with equalsIgnoreCase for the
		// ASCII-only values the regex allows.
		return Objects.hash(value.toLowerCase(Locale.ROOT));
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "#" + getValue();
	}
}
