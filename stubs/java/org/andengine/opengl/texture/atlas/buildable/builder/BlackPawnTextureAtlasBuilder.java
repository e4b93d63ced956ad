// Stand-in for AndEngine's BlackPawnTextureAtlasBuilder: binary-tree rectangle packing, largest sources first;
// throws TextureAtlasBuilderException when a source does not fit.
package org.andengine.opengl.texture.atlas.buildable.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.andengine.opengl.texture.atlas.ITextureAtlas;
import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

public class BlackPawnTextureAtlasBuilder<T extends ITextureAtlasSource, A extends ITextureAtlas<T>> implements ITextureAtlasBuilder<T, A> {
	private final int mBorderSpacing;
	private final int mSourceSpacing;
	private final int mSourcePadding;

	public BlackPawnTextureAtlasBuilder(final int pTextureAtlasBorderSpacing, final int pTextureAtlasSourceSpacing, final int pTextureAtlasSourcePadding) {
		this.mBorderSpacing = pTextureAtlasBorderSpacing;
		this.mSourceSpacing = pTextureAtlasSourceSpacing;
		this.mSourcePadding = pTextureAtlasSourcePadding;
	}

	@Override
	public void build(final int pTextureAtlasWidth, final int pTextureAtlasHeight, final List<T> pTextureAtlasSources) throws TextureAtlasBuilderException {
		final List<T> sources = new ArrayList<T>(pTextureAtlasSources);
		Collections.sort(sources, new Comparator<T>() {
			@Override
			public int compare(final T a, final T b) {
				return Math.max(b.getTextureWidth(), b.getTextureHeight()) - Math.max(a.getTextureWidth(), a.getTextureHeight());
			}
		});
		final int inner = 2 * this.mBorderSpacing - this.mSourceSpacing;
		final Node root = new Node(this.mBorderSpacing, this.mBorderSpacing, pTextureAtlasWidth - inner, pTextureAtlasHeight - inner);
		for(final T source : sources) {
			final int w = source.getTextureWidth() + 2 * this.mSourcePadding + this.mSourceSpacing;
			final int h = source.getTextureHeight() + 2 * this.mSourcePadding + this.mSourceSpacing;
			final Node node = root.insert(w, h);
			if(node == null) {
				throw new TextureAtlasBuilderException("Could not build: '" + source + "' has no place in the atlas.");
			}
			// Only sets the position; AndEngine's builder is handed the atlas and adds the source
			// to it itself.
			source.setTextureX(node.mX + this.mSourcePadding);
			source.setTextureY(node.mY + this.mSourcePadding);
		}
	}

	private static class Node {
		final int mX, mY, mWidth, mHeight;
		Node mChildA, mChildB;
		boolean mUsed;

		Node(final int pX, final int pY, final int pWidth, final int pHeight) {
			this.mX = pX;
			this.mY = pY;
			this.mWidth = pWidth;
			this.mHeight = pHeight;
		}

		Node insert(final int pWidth, final int pHeight) {
			if(this.mChildA != null) {
				final Node node = this.mChildA.insert(pWidth, pHeight);
				return node != null ? node : this.mChildB.insert(pWidth, pHeight);
			}
			if(this.mUsed || pWidth > this.mWidth || pHeight > this.mHeight) {
				return null;
			}
			if(pWidth == this.mWidth && pHeight == this.mHeight) {
				this.mUsed = true;
				return this;
			}
			if(this.mWidth - pWidth > this.mHeight - pHeight) {
				this.mChildA = new Node(this.mX, this.mY, pWidth, this.mHeight);
				this.mChildB = new Node(this.mX + pWidth, this.mY, this.mWidth - pWidth, this.mHeight);
			} else {
				this.mChildA = new Node(this.mX, this.mY, this.mWidth, pHeight);
				this.mChildB = new Node(this.mX, this.mY + pHeight, this.mWidth, this.mHeight - pHeight);
			}
			return this.mChildA.insert(pWidth, pHeight);
		}
	}
}
