// Stand-in for AndEngine's VertexBufferObjectManager: nothing is uploaded, shapes only pass it along.
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
