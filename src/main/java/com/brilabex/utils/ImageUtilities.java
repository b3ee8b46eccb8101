/*
 * Decodes image bytes with ImageIO, crops them with getSubimage and/or resamples them to an exact
 * width and height with ResampleOp, and then re-encodes the result as PNG bytes.
 * convertAndScaleImage first decodes Base64 text and then reuses resizeImage to produce a 48 by 48
 * image.
 */
package com.brilabex.utils;

import com.mortennobel.imagescaling.ResampleOp;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.StringUtilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class ImageUtilities {
	
	public static byte[] resizeImage(byte[] imageData, int width, int height) throws Exception {
		
		BufferedImage bufImage = ImageIO.read(new ByteArrayInputStream(imageData));
		
		// The output is exactly width by height, so the aspect ratio is not kept when it differs
		// from the source.
		ResampleOp resampleOp = new ResampleOp(width, height);
		BufferedImage rescaledImage = resampleOp.filter(bufImage, null);
		
		// 32 KiB is only the starting buffer size; the stream grows as the encoded PNG needs.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024*32);
		ImageIO.write(rescaledImage, "png", baos);
		
		return baos.toByteArray();
	}
	
	public static byte[] cropImage(byte[] imageData, int x, int y, int cropWidth, int cropHeight) throws Exception {
		
		BufferedImage bufImage = ImageIO.read(new ByteArrayInputStream(imageData));
		
		// getSubimage throws RasterFormatException when the rectangle falls outside the image.
		BufferedImage croppedImage = bufImage.getSubimage(x, y, cropWidth, cropHeight);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024*32);
		ImageIO.write(croppedImage, "png", baos);
		
		return baos.toByteArray();
	}
	
	public static byte[] cropAndResizeImage(byte[] imageData, int x, int y, int cropWidth, int cropHeight, int width, int height) throws Exception {
		
		BufferedImage bufImage = ImageIO.read(new ByteArrayInputStream(imageData));
		
		// The crop comes before the resample, so the selected region is stretched to exactly width
		// by height.
		BufferedImage croppedImage = bufImage.getSubimage(x, y, cropWidth, cropHeight);
		
		ResampleOp resampleOp = new ResampleOp(width, height);
		BufferedImage rescaledImage = resampleOp.filter(croppedImage, null);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024*32);
		ImageIO.write(rescaledImage, "png", baos);
		
		return baos.toByteArray();		
	}
		
	/**
	 * given BASE64 encoded content convert to byte array and resize for avatar display
	 * @param rawContent BASE64 encoded content
	 * @return byte array processed and converted
	 */
	public static byte[] convertAndScaleImage(String rawContent) throws Exception {
		// Null or empty input returns this zero-length array and throws no exception.
		byte[] content = new byte[0];
		if (StringUtilities.isNonEmpty(rawContent)) {
			// if content was given, make sure its valid
			try {
				// decode the base64 content
				byte[] unscaledContent = new Base64Decoder(rawContent).processBytes();
				// scale the picture to 48x48 pixels
				content = ImageUtilities.resizeImage(unscaledContent,48,48);
			} catch (Exception ex) {
				// Any decode or resize failure is rethrown with only its message kept; the
				// original exception is not attached as the cause.
				throw new Exception("Unable to decode avatar content: " + ex.getMessage());
			}
		}
		return content;
	}
}
