/*
 * Re-encodes image bytes as JPEG bytes in memory; main runs it on a fixed PNG path and writes the
 * result beside it. convertToJpg registers a WebP reader, decodes with ImageIO, redraws the pixels
 * into a three-channel BGR image and encodes that as JPEG.
 */
package io.zalrilia.cv.image.converters;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import io.zalrilia.cv.utils.FileIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;

public class ImageConverter {
	public static void main(String []args) {
		try {
			byte[] pngBytes = FileIO.read("/Volumes/itpl/images/png/image-200kb.png");
			byte[] jpgBytes = convertToJpg(pngBytes);
			FileIO.write(jpgBytes,"/Volumes/itpl/images/png/image-200kb.jpeg");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static byte[] convertToJpg(byte[] imageBytes) throws IOException {

		// for supporting webp format
		IIORegistry registry = IIORegistry.getDefaultInstance();
		// Registration happens on every call, before the read that relies on it.
		registry.registerServiceProvider(new WebPImageReaderSpi());

		ByteArrayInputStream inputStream = new ByteArrayInputStream(imageBytes);
		BufferedImage bufferedImage = ImageIO.read(inputStream);

		// JPEG output has no alpha channel, so the pixels are copied into a BGR buffer; the new
		// buffer starts all zero, so fully transparent source pixels end up black.
		BufferedImage jpgBufferImage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(),
				BufferedImage.TYPE_INT_BGR);
		jpgBufferImage.createGraphics().drawImage(bufferedImage, 0, 0, null);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// A write failure is thrown, so no empty or partial array is returned as an image.
		try {
		  ImageIO.write(jpgBufferImage, "jpeg", outputStream);
		  outputStream.flush();
		} catch (Exception e) {
		  throw new IOException("Unable to encode JPEG", e);
		}
		byte[] jpgBytes = outputStream.toByteArray();

		outputStream.close();
		inputStream.close();

		return jpgBytes;
	}
}
