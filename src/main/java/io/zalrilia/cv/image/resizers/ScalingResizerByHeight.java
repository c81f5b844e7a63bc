/*
 * Scales an image to the configured height, deriving the width from the source's aspect ratio,
 * then applies the inherited image and text watermarks and encodes the result as JPEG. The
 * configured width is not used.
 */
package io.zalrilia.cv.image.resizers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Size;

public class ScalingResizerByHeight extends AbstractImageResizer {

  /**
   * The private constructor leaves of as the only way to create one, and of also sets the source
   * bytes.
   */
  private ScalingResizerByHeight() {
  }

  public static AbstractImageResizer of(byte[] imageBytes) {
    AbstractImageResizer resizer = new ScalingResizerByHeight();
    resizer.imageBytes = imageBytes;
    return resizer;
  }

  @Override
  public byte[] transcode() throws IOException {
    // Load the image
    Mat image = decode(this.imageBytes);

    // Calculate the new width based on the desired height
    int newWidth = (int) ((double) this.height / image.rows() * image.cols());

    // Resize the image
    Mat resizedImage = new Mat();
    // Example: an 800x600 source with height 300 gives 300 / 600 * 800 = 400, so 400x300; the int
    // cast truncates, so 1000x333 at height 100 gives 300.3, which becomes 300.
    opencv_imgproc.resize(image, resizedImage, new Size(newWidth, this.height));

    applyWaterMark(resizedImage);
    applyWaterMarkText(resizedImage);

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

}
