/*
 * One interface text per language. It is Parcelable so it can travel between Android components.
 * writeToParcel writes the entry count followed by key and value pairs, and CREATOR reads them
 * back in the same order into a new map.
 */
package com.mobile.bizo.fiszki.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.fiszki.Configuration;

import java.util.HashMap;
import java.util.Map;

/** One interface text in every language. */
public class Translation implements Parcelable {
	private final Map<String, String> texts;

	public Translation(Map<String, String> texts) {
		this.texts = texts;
	}

	/** A language without the text (such as "ES", "not chosen") gets the first language's text. */
	public String getTranslation(String language) {
		String text = texts.get(language);
		// If the first language also has no text, the result is null.
		return text != null ? text : texts.get(Configuration.LANGUAGES[0]);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count goes first so that createFromParcel knows how many pairs to read.
		dest.writeInt(texts.size());
		for(Map.Entry<String, String> entry : texts.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
	}

	public static final Parcelable.Creator<Translation> CREATOR = new Parcelable.Creator<Translation>() {
		@Override
		public Translation createFromParcel(Parcel source) {
			int size = source.readInt();
			Map<String, String> texts = new HashMap<String, String>();
			for(int i = 0; i < size; i++)
				texts.put(source.readString(), source.readString());
			return new Translation(texts);
		}

		@Override
		public Translation[] newArray(int size) {
			return new Translation[size];
		}
	};
}
