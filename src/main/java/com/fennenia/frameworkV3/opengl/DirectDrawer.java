/*
 * Draws one full-screen quad that samples an external OES texture through a minimal GLES 2 shader
 * pair. The constructor builds the vertex buffers and links the program, so it must run with a GL
 * context current. updateTextureRatio narrows the sampled region and can optionally transform it
 * by a 4x4 matrix. draw binds the program and texture and draws the quad as a four-vertex triangle
 * strip, and release deletes the program but not the texture.
 */
package com.fennenia.frameworkV3.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

public class DirectDrawer
{
	/**
	 * Clip-space corners in strip order (left bottom, right bottom, left top, right top), which
	 * yields two triangles that cover the viewport.
	 */
	static float rectangleCoords[] = { // without z and w
	        -1.0f,  -1.0f, // left bottom
	        1.0f, -1.0f, // right bottom
	        -1.0f, 1.0f, // left top
	        1.0f, 1.0f, }; // right top

	/**
	 * Static and overwritten by updateTextureRatio, so the ratios are shared by every
	 * DirectDrawer; each instance keeps its own buffer copy.
	 */
	static float textureVertices[] = {
        0.0f, 0.0f, 
        1.0f, 0.0f,
        0.0f, 1.0f,
        1.0f,  1.0f, 
        };
	
    static float transformedVertices[] = new float[16];
    static float transformDegree = 0.0f;
	
	private FloatBuffer 	vertexBuffer;
	private FloatBuffer 	textureVerticesBuffer;
	
	private int mProgram;
	
	/**
	 * Measured in bytes: 2 floats per vertex at 4 bytes each.
	 */
	private final int vertexStride = 8;
	private final String 	vertexShaderCode =
	        "attribute vec4 vPosition;" +
	        "attribute vec2 inputTextureCoordinate;" +
	        "varying vec2 textureCoordinate;" +
	        "void main()" +
	        "{"+
	        "gl_Position = vPosition;"+
	        "textureCoordinate = inputTextureCoordinate;"+
	        "}";
	private final String 	fragmentShaderCode =
	        "#extension GL_OES_EGL_image_external : require\n" +
	        "precision mediump float;" +
	        "varying vec2 textureCoordinate;\n" +
	        "uniform samplerExternalOES s_texture;\n" +
	        "void main() {" +
	        "  gl_FragColor = texture2D( s_texture, textureCoordinate );\n" +
	        "}";

	private int 				mPositionHandle;
	private int 				mTextureCoordHandle;
	private static final int 	COORDS_PER_VERTEX = 2;
	private int 				texture;
	
	public void updateTextureRatio(float widthRatio, float heightRatio)
	{	
		// Indices 2 and 6 are the u of the right vertices, and 5 and 7 are the v of the top
		// vertices. For example, ratios (0.5, 1) sample only the left half of the texture.
		textureVertices[2] = 
		textureVertices[6] = widthRatio;	
		
		textureVertices[5] = 
		textureVertices[7] = heightRatio;
		
        textureVerticesBuffer = GlUtil.createFloatBuffer(textureVertices);
	}
	
	public void updateTextureRatio(float widthRatio, float heightRatio, float[] transformMatrix)
	{	
		textureVertices[2] = 
		textureVertices[6] = widthRatio;	
		
		textureVertices[5] = 
		textureVertices[7] = heightRatio;
		
	    // Each (u, v, 0, 1) is multiplied by the matrix and only x and y are kept. An identity
	    // matrix leaves the coordinates unchanged. Results go into the static 16-float array, of
	    // which the first 8 floats are used.
	    float[] vec4 = new float[4];
	    for(int i = 0; i < 8; i+= 2)
	    {
	    	float[]k = {textureVertices[i], textureVertices[i+1],0,1};
	    	Matrix.multiplyMV(vec4,0,transformMatrix,0,k,0);
	    	transformedVertices[i] = vec4[0];
	    	transformedVertices[i+1] = vec4[1];
	    }
	    textureVerticesBuffer = GlUtil.createFloatBuffer(transformedVertices);
	}
	
	public DirectDrawer(int texture)
	{
		this.texture = texture;
        vertexBuffer = GlUtil.createFloatBuffer(rectangleCoords);
        // Starts by sampling the whole texture, from 0 to 1 on both axes.
        updateTextureRatio(1, 1);
        
        mProgram = GlUtil.createProgram(vertexShaderCode, fragmentShaderCode);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        mTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate" );
	}
	
	public void UpdateTexture(int texture)
	{
		this.texture = texture;
	}
	
	public void draw()
	{
		   // Unit 0 matches the sampler, because an unset sampler uniform defaults to 0.
		   GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		   
		    GLES20.glUseProgram(mProgram);
		    
		    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
		    GLES20.glEnableVertexAttribArray(mPositionHandle);
		    GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
		            GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
		    
		    GLES20.glEnableVertexAttribArray(mTextureCoordHandle);
	        GLES20.glVertexAttribPointer(
	                                mTextureCoordHandle, 2,
	                                GLES20.GL_FLOAT, false, vertexStride, textureVerticesBuffer);
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	        
	        // Disabled again so later draws by other code do not read these attribute arrays.
	        GLES20.glDisableVertexAttribArray(mPositionHandle);
	        GLES20.glDisableVertexAttribArray(mTextureCoordHandle);
	}
	
	public void	release()
	{
		GLES20.glDeleteProgram(mProgram);
	}
}
