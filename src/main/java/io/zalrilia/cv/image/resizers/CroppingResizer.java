package io.zalrilia.cv.image.resizers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Size;

/**
 * Centre-crops the source to the target aspect ratio, then scales the cropped area to exactly
 * width×height.
 */
public class CroppingResizer extends AbstractImageResizer {

  private CroppingResizer() {
  }

  public static AbstractImageResizer of(byte[] imageBytes) {
    AbstractImageResizer resizer = new CroppingResizer();
    resizer.imageBytes = imageBytes;
    return resizer;
  }

  @Override
  public byte[] transcode() throws IOException {
    // Load the image
    Mat image = decode(this.imageBytes);

    // Calculate the aspect ratio of the original image
    double originalAspectRatio = (double) image.cols() / image.rows();

    // Calculate the aspect ratio of the requested width and height
    double requestedAspectRatio = (double) this.width / this.height;

    // Calculate the cropping coordinates
    int cropX = 0;
    int cropY = 0;
    int cropWidth = image.cols();
    int cropHeight = image.rows();

    // If the target is relatively wider, the height is cut. For example, a 400×400 source with a
    // 2:1 target keeps 400×200 starting at y=100. Otherwise the width is cut the same way.
    if (requestedAspectRatio > originalAspectRatio) {
      // Crop the height of the image
      cropHeight = (int) (image.cols() / requestedAspectRatio);
      cropY = (image.rows() - cropHeight) / 2;
    } else {
      // Crop the width of the image
      cropWidth = (int) (image.rows() * requestedAspectRatio);
      cropX = (image.cols() - cropWidth) / 2;
    }

    // Crop the image
    Mat croppedImage = new Mat(image, new Rect(cropX, cropY, cropWidth, cropHeight));

    // Resize the cropped image to the requested width and height
    Mat resizedImage = new Mat();
    opencv_imgproc.resize(croppedImage, resizedImage, new Size(width, height));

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
