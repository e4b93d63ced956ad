/*
 * Draws a row of tiled sprites, one per page, centred on a given point. Tile 1 marks the selected
 * page and tile 0 every other page. selectPage does the marking, and the previous and next methods
 * step one page while staying within bounds.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class PageIndicator extends Entity {
	private TiledSprite[] indicators;
	private int currentPage;
	
	/**
	 * 
	 * @param centerX
	 * @param centerY of whole page indicator
	 * @param pages count
	 * @param gap between them
	 */
	public PageIndicator(float centerX, float centerY, int pages, float gap, TiledTextureRegion textureRegion, VertexBufferObjectManager vertexBufferObjectManager) {
		indicators = new TiledSprite[pages];
		float x = 0.0f;
		for (int i = 0; i < pages; ++i) {
			TiledSprite indicatorSprite = new TiledSprite(x, 0.0f, textureRegion, vertexBufferObjectManager);
			indicators[i] = indicatorSprite;
			attachChild(indicators[i]);
			// The loop ends with x equal to the row width plus one trailing gap. Three 20-px
			// sprites with gap 10 give x = 90 and a width of 80, so the row starts at centerX -
			// 40.
			x += indicatorSprite.getWidth() + gap;
		}
		
		setPosition(centerX - (x - gap) / 2.0f, centerY - textureRegion.getHeight()/2.0f);
		
		// The first page starts selected. With zero pages this call throws, because 0 is not below
		// a length of 0.
		selectPage(0);
	}

	/**
	 * Select current page
	 * @param pageNumber page index
	 * @throws IndexOutOfBoundsException 
	 */
	public void selectPage(int pageNumber) {
		if (pageNumber < 0 || pageNumber >= indicators.length) {
			throw new IndexOutOfBoundsException("Given pageNumber=" + pageNumber + " is out of bounds");
		}
		
		for (int i = 0; i < indicators.length; ++i) {
			indicators[i].setCurrentTileIndex(0);
		}
		
		indicators[pageNumber].setCurrentTileIndex(1);
		
		currentPage = pageNumber;
	}
	
	public void selectPreviousPage() {
		// At the first page this does nothing; selectNextPage likewise does nothing at the last
		// page.
		if (currentPage > 0) {
			selectPage(currentPage - 1);
		}
	}
	
	public void selectNextPage() {
		if (currentPage < indicators.length - 1) {
			selectPage(currentPage + 1);
		}
	}

}
