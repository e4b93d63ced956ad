// Stand-in for AndEngine's VertexBufferObjectAttributes: a type name handed to shader programs.
package org.andengine.opengl.vbo.attribute;

public class VertexBufferObjectAttributes {
}
