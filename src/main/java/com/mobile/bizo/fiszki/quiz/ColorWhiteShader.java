/*
 * One lazily created ShaderProgram draws textured quads as white while keeping the texture's
 * alpha. link binds the position and texture-coordinate attributes to the engine's fixed
 * locations, then stores the two uniform locations in static fields. bind disables the colour
 * attribute array and uploads the matrix and texture unit 0, and unbind turns the colour array
 * back on for other shaders.
 */
package com.mobile.bizo.fiszki.quiz;

import android.opengl.GLES20;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.shader.constants.ShaderProgramConstants;
import org.andengine.opengl.shader.exception.ShaderProgramException;
import org.andengine.opengl.shader.exception.ShaderProgramLinkException;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

/**
 * Shared shader that draws a texture as a white silhouette: every texel turns white and keeps its
 * alpha.
 */
public class ColorWhiteShader extends ShaderProgram {
	/**
	 * getInstance creates it on the first call, without any locking.
	 */
	private static ColorWhiteShader INSTANCE;

	/**
	 * Passes the texture coordinates through and transforms the position by the
	 * model-view-projection matrix.
	 */
	public static final String VERTEXSHADER =
			"uniform mat4 u_modelViewProjectionMatrix;\n"
			+ "attribute vec4 a_position;\n"
			+ "attribute vec2 a_textureCoordinates;\n"
			+ "varying vec2 v_textureCoordinates;\n"
			+ "void main() {\n"
			+ "\tv_textureCoordinates = a_textureCoordinates;\n"
			+ "\tgl_Position = u_modelViewProjectionMatrix * a_position;\n"
			+ "}";

	/**
	 * The colour channels are fixed at 1.0 and only the sampled alpha is used, so no vertex colour
	 * reaches the output.
	 */
	public static final String FRAGMENTSHADER =
			"precision lowp float;\n"
			+ "uniform sampler2D u_texture_0;\n"
			+ "varying mediump vec2 v_textureCoordinates;\n"
			+ "void main() {\n"
			+ "\tgl_FragColor = vec4(1.0, 1.0, 1.0, texture2D(u_texture_0, v_textureCoordinates).a);\n"
			+ "}";

	/** Filled in by link; -1 until the program has been linked. */
	public static int sUniformModelViewPositionMatrixLocation = -1;
	public static int sUniformTexture0Location = -1;

	/**
	 * The constructor is private, so getInstance is the only way to get the program.
	 */
	private ColorWhiteShader() {
		super(VERTEXSHADER, FRAGMENTSHADER);
	}

	public static ColorWhiteShader getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new ColorWhiteShader();
		}
		return INSTANCE;
	}

	@Override
	protected void link(GLState pGLState) throws ShaderProgramLinkException {
		// Attribute bindings only take effect at link time, so they must come before super.link.
		GLES20.glBindAttribLocation(this.mProgramID, ShaderProgramConstants.ATTRIBUTE_POSITION_LOCATION, ShaderProgramConstants.ATTRIBUTE_POSITION);
		GLES20.glBindAttribLocation(this.mProgramID, ShaderProgramConstants.ATTRIBUTE_TEXTURECOORDINATES_LOCATION, ShaderProgramConstants.ATTRIBUTE_TEXTURECOORDINATES);

		super.link(pGLState);

		// These locations are stored in static fields for bind to read, and they stay -1 until
		// link has run.
		ColorWhiteShader.sUniformModelViewPositionMatrixLocation = this.getUniformLocation(ShaderProgramConstants.UNIFORM_MODELVIEWPROJECTIONMATRIX);
		ColorWhiteShader.sUniformTexture0Location = this.getUniformLocation(ShaderProgramConstants.UNIFORM_TEXTURE_0);
	}

	@Override
	public void bind(final GLState pGLState, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) {
		// No colour attribute is read, so the colour array is disabled while bound.
		GLES20.glDisableVertexAttribArray(ShaderProgramConstants.ATTRIBUTE_COLOR_LOCATION);
		super.bind(pGLState, pVertexBufferObjectAttributes);

		// glUniform calls apply to the program in use, so they come after super.bind.
		GLES20.glUniformMatrix4fv(ColorWhiteShader.sUniformModelViewPositionMatrixLocation, 1, false, pGLState.getModelViewProjectionGLMatrix(), 0);
		// The sampler reads texture unit 0.
		GLES20.glUniform1i(ColorWhiteShader.sUniformTexture0Location, 0);
	}

	@Override
	public void unbind(final GLState pGLState) throws ShaderProgramException {
		// Turns back on the colour array that bind disabled, before the base unbind runs.
		GLES20.glEnableVertexAttribArray(ShaderProgramConstants.ATTRIBUTE_COLOR_LOCATION);
		super.unbind(pGLState);
	}
}
