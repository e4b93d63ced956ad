// Stand-in for AndEngine's ShaderProgramManager: keeps the programs it is given.
package org.andengine.opengl.shader;

import java.util.ArrayList;
import java.util.List;

public class ShaderProgramManager {
	private final List<ShaderProgram> mShaderProgramsManaged = new ArrayList<ShaderProgram>();

	public synchronized void loadShaderProgram(final ShaderProgram pShaderProgram) {
		if(!this.mShaderProgramsManaged.contains(pShaderProgram)) {
			this.mShaderProgramsManaged.add(pShaderProgram);
		}
	}
}
