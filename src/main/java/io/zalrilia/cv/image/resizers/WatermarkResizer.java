/*
 * Resizes an image to exactly the configured width and height and, when watermark bytes are
 * present, blends that watermark into the bottom right, then encodes the result as JPEG. It is set
 * up through plain setters rather than the AbstractImageResizer builder, so no build check runs,
 * and it reuses that class's decode and blend helpers but draws no text watermark.
 */
package io.zalrilia.cv.image.resizers;

import io.zalrilia.cv.core.MediaTranscoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Size;

public class WatermarkResizer implements MediaTranscoder {

  private byte[] imageBytes;
  private int width;
  private int height;
  /**
   * Null or empty means no watermark is blended.
   */
  private byte[] watermarkBytes;

  @Override
  public byte[] transcode() throws IOException {
    // Load the image
    Mat image = AbstractImageResizer.decode(this.imageBytes);

    // Resize the image
    Mat resizedImage = new Mat();
    opencv_imgproc.resize(image, resizedImage, new Size(this.width, this.height));

    // Add watermark if provided
    if (this.watermarkBytes != null && this.watermarkBytes.length > 0) {
      // The helper cuts the watermark to fit, places it 10 pixels in from the bottom and right
      // edges, and mixes it half and half with the pixels beneath.
      AbstractImageResizer.blendWaterMark(resizedImage, this.watermarkBytes);
    }

    // Convert the output image back to a BufferedImage
    OpenCVFrameConverter.ToMat converterToMat = new OpenCVFrameConverter.ToMat();
    Java2DFrameConverter java2DConverter = new Java2DFrameConverter();
    BufferedImage bufferedImage = java2DConverter.convert(converterToMat.convert(resizedImage));

    // Create output stream
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    ImageIO.write(bufferedImage, "jpg", outputStream);

    // Get resized image byte array
    byte[] outputImageBytes = outputStream.toByteArray();
    return outputImageBytes;
  }

  public byte[] getImageBytes() {
    return imageBytes;
  }

  public void setImageBytes(byte[] imageBytes) {
    this.imageBytes = imageBytes;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public byte[] getWatermarkBytes() {
    return watermarkBytes;
  }

  public void setWatermarkBytes(byte[] watermarkBytes) {
    this.watermarkBytes = watermarkBytes;
  }

}
