package io.zalrilia.cv.image.resizers;

import io.zalrilia.cv.core.MediaTranscoder;
import io.zalrilia.cv.core.MediaTranscoderFactory;
import io.zalrilia.cv.options.ResizeHint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Point;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;

/**
 * Fluent builder base class. Set imageBytes through a subclass's of(), set the options, call
 * build(), then transcode(). Every subclass encodes its output as JPEG.
 */
public abstract class AbstractImageResizer implements MediaTranscoder {

  protected byte[] imageBytes;
  protected int width;
  protected int height;
  protected String fillColor;
  protected String watermarkText;
  protected int fontSize;
  protected String fontColor;
  protected double transparency;
  protected byte[] watermarkBytes;

  public static AbstractImageResizer of(byte[] imageBytes) throws IOException {
    return MediaTranscoderFactory.getResizeInstance(imageBytes, ResizeHint.FILL_COLOR);
  }

  public AbstractImageResizer width(int width) {
    this.width = width;
    return this;
  }

  public AbstractImageResizer height(int height) {
    this.height = height;
    return this;
  }

  public AbstractImageResizer fillColor(String fillColor) {
    this.fillColor = fillColor;
    return this;
  }

  public AbstractImageResizer watermarkBytes(byte[] watermarkBytes) {
    this.watermarkBytes = watermarkBytes;
    return this;
  }
	
	public AbstractImageResizer watermarkText(String watermarkText) {
	    this.watermarkText = watermarkText;
	    return this;
	}
	
	public AbstractImageResizer fontSize(int fontSize) {
	    this.fontSize = fontSize;
	    return this;
	}
	
	public AbstractImageResizer fontColor(String fontColor) {
	    this.fontColor = fontColor;
	    return this;
	}
	
	public AbstractImageResizer transparency(double transparency) {
	    this.transparency = transparency;
	    return this;
	}

  /**
   * Decodes as three-channel BGR, which the blends and the JPEG writer need, and keeps the pixels
   * in their stored orientation.
   */
  static Mat decode(byte[] bytes) {
    return opencv_imgcodecs.imdecode(new Mat(bytes),
        opencv_imgcodecs.IMREAD_COLOR | opencv_imgcodecs.IMREAD_IGNORE_ORIENTATION);
  }

  @Override
  public abstract byte[] transcode() throws IOException;

  public AbstractImageResizer build() throws IllegalArgumentException {
    if (imageBytes == null) {
      throw new IllegalArgumentException(ERR_IMG_BYTES_MISSING);
    }
    // Only rejects the case where both dimensions are zero. Subclasses that divide width by
    // height, or scale from the other dimension, still need both or the relevant one to be
    // positive.
    if (width == 0 && height == 0) {
      throw new IllegalArgumentException(ERR_RESIZE_DIMENSION_MISSING);
    }
    if (fillColor == null) {
      // The default fill is black, in "#RRGGBB" form, which is what ColorFillResizer.parseColor
      // expects.
      fillColor = "#000000";
    }
    return this;
  }

  /**
   * The position is computed from resizedImage's size, which the scaling resizers take from the
   * source rather than from the requested width and height.
   */
  protected void applyWaterMark(Mat resizedImage) {
    if (watermarkBytes != null && watermarkBytes.length > 0) {
      blendWaterMark(resizedImage, watermarkBytes);
    } else {
      System.out.println("No watermark added");
    }
  }

  /**
   * Blends the watermark into the bottom right of resizedImage, 10 pixels in from its edges; a
   * watermark larger than the image is cut to fit.
   */
  static void blendWaterMark(Mat resizedImage, byte[] watermarkBytes) {
      // Load watermark image
      Mat watermarkImage = decode(watermarkBytes);

      // Position watermark at bottom right
      int cols = Math.min(watermarkImage.cols(), resizedImage.cols());
      int rows = Math.min(watermarkImage.rows(), resizedImage.rows());
      int xPos = Math.max(resizedImage.cols() - cols - 10, 0);
      int yPos = Math.max(resizedImage.rows() - rows - 10, 0);
      Rect roi = new Rect(xPos, yPos, cols, rows);
      // imageROI shares memory with resizedImage, so the blend below writes directly into the
      // output image.
      Mat imageROI = new Mat(resizedImage, roi);

      addWatermark(imageROI, new Mat(watermarkImage, new Rect(0, 0, cols, rows)));
  }

  private static void addWatermark(Mat image, Mat watermark) {
    // Check that the watermark can fit on the image
    assert image.cols() >= watermark.cols() && image.rows() >= watermark.rows();

    // Add the watermark to the image
    opencv_core.addWeighted(watermark, 0.5, image, 0.5, 0.0, image);
  }
  
  protected Mat applyWaterMarkText(final Mat resizedImage) {
      if (watermarkText == null || watermarkText.isEmpty()) {
          System.out.println("Watermark Text Not Added:"+watermarkText);
          return resizedImage;
      }

      Mat overlay = resizedImage.clone();

      int fontFace = opencv_imgproc.FONT_HERSHEY_SIMPLEX;
      // fontSize is divided by ten to get the OpenCV scale, so fontSize 20 gives a fontScale of
      // 2.0.
      double fontScale = fontSize / 10.0;
      int thickness = 2;
      int[] baseline = new int[1];
      Size textSize = opencv_imgproc.getTextSize(watermarkText, fontFace, fontScale, thickness, baseline);

      // Position text at bottom right
      int xPos = resizedImage.cols() - textSize.width() - 10;
      // The y value is the text baseline, so descenders can extend below this 10-pixel margin.
      int yPos = resizedImage.rows() - 10;

      Scalar color = parseColor(fontColor, transparency);

      opencv_imgproc.putText(overlay, watermarkText, new Point(xPos, yPos), fontFace, fontScale, color, thickness, opencv_imgproc.LINE_AA, false);

      // The overlay is a copy of the image with the text drawn on it, so the blend changes only
      // the text's pixels. For example, with transparency 0.3 the text shows at 30% over the image.
      opencv_core.addWeighted(overlay, transparency, resizedImage, 1 - transparency, 0, resizedImage);
      System.out.println("Text watermark added:"+watermarkText);
      return resizedImage;
  }


  /**
   * Returns OpenCV BGR order with alpha as transparency*255. A null or empty string gives white. A
   * "#" prefix is optional, and any characters after six hex digits are ignored.
   */
  protected Scalar parseColor(String colorStr, double transparency) {
      System.out.println(colorStr);
      if (colorStr == null || colorStr.isEmpty()) {
          return new Scalar(255, 255, 255, transparency * 255);
      }
      if (colorStr.startsWith("#")) {
          colorStr = colorStr.substring(1);
      }
      int r = Integer.parseInt(colorStr.substring(0, 2), 16);
      int g = Integer.parseInt(colorStr.substring(2, 4), 16);
      int b = Integer.parseInt(colorStr.substring(4, 6), 16);
      return new Scalar(b, g, r, transparency * 255);
  }

  /**
   * The Mat must have no alpha channel, for which ImageIO has no JPEG writer; the resizers decode
   * their images as three-channel BGR.
   */
  protected byte[] toBytesArray(final Mat outputImage) throws IOException {
    // Convert the output image back to a BufferedImage
    OpenCVFrameConverter.ToMat converterToMat = new OpenCVFrameConverter.ToMat();
    Java2DFrameConverter java2DConverter = new Java2DFrameConverter();
    BufferedImage bufferedImage = java2DConverter.convert(converterToMat.convert(outputImage));

    // Convert the BufferedImage to a byte array
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    ImageIO.write(bufferedImage, "jpg", outputStream);
    return outputStream.toByteArray();
  }
}
