/*
 * Response carrying a decoded bitmap; Download.readImage fills it on success and leaves it null on
 * failure.
 */
package com.tortator.sandag.connection;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

public class ImageResponse extends Response{
	private Bitmap image;
	
	public ImageResponse(Map<String, List<String>> inHeaders, long inTime, Bitmap inImage){
		super(inHeaders, inTime);
		setResponseImage(inImage);
	}
	
	public void setResponseImage(Bitmap inImage){
		image = inImage;
	}
	
	public Bitmap getResponseImage(){
		return image;
	}
}
