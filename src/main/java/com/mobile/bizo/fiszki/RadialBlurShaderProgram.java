/*
 * Defines a single shared GLES2 shader program that blurs a texture along lines toward a centre
 * point, with the blur growing with distance from that point. link binds the attribute locations,
 * links the program, and then stores the uniform locations in static fields. bind turns off the
 * per-vertex colour array and sets the matrix and the texture unit. unbind turns the colour array
 * back on. bind does not set the blur centre, so whoever uses the program sets it through
 * sUniformRadialBlurCenterLocation.
 */
package com.mobile.bizo.fiszki;

import android.opengl.GLES20;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.shader.constants.ShaderProgramConstants;
import org.andengine.opengl.shader.exception.ShaderProgramException;
import org.andengine.opengl.shader.exception.ShaderProgramLinkException;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

public class RadialBlurShaderProgram extends ShaderProgram {
	/**
	 * Created on the first call to getInstance and then shared.
	 */
	private static RadialBlurShaderProgram INSTANCE;
	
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
	 * The fragment shader averages 11 samples at 1/11 each: the pixel itself plus ten offsets of
	 * ±0.01 to ±0.08 times a 0.06 step along the unit direction to the centre. The farthest sample
	 * is therefore 0.0048 texture units away. The blur is blended in by t = sqrt(distance) * 0.5,
	 * clamped to [0, 1]: a distance of 0.25 gives t = 0.25, and the centre itself keeps the plain
	 * colour. The output alpha is always the original alpha.
	 */
	public static final String FRAGMENTSHADER = 
			"precision lowp float;\n"
			+ "uniform sampler2D u_texture_0;\n"
			+ "varying mediump vec2 v_textureCoordinates;\n"
			+ "uniform vec2 u_radialblur_center;\n"
			+ "const float sampleShare = (1.0 / 11.0);\n"
			+ "const float sampleDist = 0.06;\n"
			+ "const float sampleStrength = 0.5;\n"
			+ "void main() {\n"
			+ "\tvec4 color = texture2D(u_texture_0, v_textureCoordinates);\n"
            + "   vec4 alpha = color.aaaa;\n"
			+ "\tvec2 direction = u_radialblur_center - v_textureCoordinates;\n"
			+ "\tfloat distance = sqrt(direction.x * direction.x + direction.y * direction.y);\n"
			+ "\tdirection = direction / distance;\n"
			+ "\tvec4 sum = color * sampleShare;\n"
			+ "\tvec2 directionSampleDist = direction * sampleDist;\n"
			+ "\tsum += texture2D(u_texture_0, v_textureCoordinates - 0.08 * directionSampleDist) * sampleShare;\n"
			+ "\tsum += texture2D(u_texture_0, v_textureCoordinates - 0.05 * directionSampleDist) * sampleShare;\n"
			+ "\tsum += texture2D(u_texture_0, v_textureCoordinates - 0.03 * directionSampleDist) * sampleShare;\n"
			+ "\tsum += texture2D(u_texture_0, v_textureCoordinates - 0.02 * directionSampleDist) * sampleShare;\n"
			+ "\tsum += texture2D(u_texture_0, v_textureCoordinates - 0.01 * directionSampleDist) * sampleShare;\n"
			+ "\tsum += texture2D(u_texture_0, v_textureCoordinates + 0.01 * directionSampleDist) * sampleShare;\n"
			+ "\tsum += texture2D(u_texture_0, v_textureCoordinates + 0.02 * directionSampleDist) * sampleShare;\n"
			+ "\tsum += texture2D(u_texture_0, v_textureCoordinates + 0.03 * directionSampleDist) * sampleShare;\n"
			+ "\tsum += texture2D(u_texture_0, v_textureCoordinates + 0.05 * directionSampleDist) * sampleShare;\n"
			+ "\tsum += texture2D(u_texture_0, v_textureCoordinates + 0.08 * directionSampleDist) * sampleShare;\n"
			+ "\tfloat t = sqrt(distance) * sampleStrength;\n"
			+ "\tt = clamp(t, 0.0, 1.0);\n"
			+ "\tgl_FragColor = mix(color, sum, t);\n"
            + "   gl_FragColor.a = color.a;\n"
			+ "}";
	
    /**
     * This name must match the uniform declared in FRAGMENTSHADER.
     */
    private static final String UNIFORM_RADIALBLUR_CENTER = "u_radialblur_center";
    
	/**
	 * The locations stay -1 until link runs. They are static because there is a single instance.
	 */
	public static int sUniformModelViewPositionMatrixLocation = -1;
    public static int sUniformTexture0Location = -1;
    public static int sUniformRadialBlurCenterLocation = -1;
    
	private RadialBlurShaderProgram() {
		super(VERTEXSHADER, FRAGMENTSHADER);
	}
	
	public static RadialBlurShaderProgram getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new RadialBlurShaderProgram();
		}
		return INSTANCE;
	}
	
	@Override
	protected void link(GLState pGLState) throws ShaderProgramLinkException {
		// Attribute bindings only take effect at the next link, so they must come before
		// super.link. The constant names must match the shader's attribute declarations.
		GLES20.glBindAttribLocation(this.mProgramID, ShaderProgramConstants.ATTRIBUTE_POSITION_LOCATION, ShaderProgramConstants.ATTRIBUTE_POSITION);
		GLES20.glBindAttribLocation(this.mProgramID, ShaderProgramConstants.ATTRIBUTE_TEXTURECOORDINATES_LOCATION, ShaderProgramConstants.ATTRIBUTE_TEXTURECOORDINATES);

		super.link(pGLState);

		// Uniform locations are only valid after a successful link, so they are read after it.
		RadialBlurShaderProgram.sUniformModelViewPositionMatrixLocation = this.getUniformLocation(ShaderProgramConstants.UNIFORM_MODELVIEWPROJECTIONMATRIX);
		RadialBlurShaderProgram.sUniformTexture0Location = this.getUniformLocation(ShaderProgramConstants.UNIFORM_TEXTURE_0);
		RadialBlurShaderProgram.sUniformRadialBlurCenterLocation = this.getUniformLocation(UNIFORM_RADIALBLUR_CENTER);
	}

	@Override
	public void bind(final GLState pGLState, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) {
		// The shaders declare no colour attribute, so the colour array is disabled while this
		// program is bound. unbind restores it for other programs.
		GLES20.glDisableVertexAttribArray(ShaderProgramConstants.ATTRIBUTE_COLOR_LOCATION);
		/* Enable the shader-program. */
		super.bind(pGLState, pVertexBufferObjectAttributes);

		/* Set modelViewProjectionMatrix. */
		GLES20.glUniformMatrix4fv(RadialBlurShaderProgram.sUniformModelViewPositionMatrixLocation, 1, false, pGLState.getModelViewProjectionGLMatrix(), 0);
		// The sampler reads from texture unit 0.
		GLES20.glUniform1i(RadialBlurShaderProgram.sUniformTexture0Location, 0);
	}

	@Override
	public void unbind(final GLState pGLState) throws ShaderProgramException {
		GLES20.glEnableVertexAttribArray(ShaderProgramConstants.ATTRIBUTE_COLOR_LOCATION);
		super.unbind(pGLState);
	}
}
