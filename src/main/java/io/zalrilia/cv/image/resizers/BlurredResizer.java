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
 * Fits the whole image inside width×height and fills the remaining area with a blurred, stretched
 * copy of the same image.
 */
public class BlurredResizer extends AbstractImageResizer {

  private BlurredResizer() {
  }

  public static AbstractImageResizer of(byte[] imageBytes) {
    AbstractImageResizer resizer = new BlurredResizer();
    resizer.imageBytes = imageBytes;
    return resizer;
  }

  @Override
  public byte[] transcode() throws IOException {
    // Load the image
    Mat image = decode(this.imageBytes);

    // Calculate the aspect ratio of the desired resize dimensions
    double aspectRatio = (double) this.width / this.height;

    // Calculate the new dimensions for resizing the image while maintaining the
    // original aspect ratio
    int newWidth, newHeight;
    // Compares the source aspect ratio with the target's. A wider source is fitted to the target
    // width, a taller one to the target height. For example, a 400×200 source into a 300×300
    // target gives 300×150, placed at y offset 75.
    if ((double) image.cols() / image.rows() > aspectRatio) {
      newWidth = this.width;
      newHeight = (int) (this.width / ((double) image.cols() / image.rows()));
    } else {
      newHeight = this.height;
      newWidth = (int) (this.height * ((double) image.cols() / image.rows()));
    }

    // Resize the image
    Mat resizedImage = new Mat();
    opencv_imgproc.resize(image, resizedImage, new Size(newWidth, newHeight));

    // Blur the image
    Mat blurredImage = new Mat();
    opencv_imgproc.resize(image, blurredImage, new Size(this.width, this.height));
    // A kernel size of (0,0) lets OpenCV derive the kernel from sigma 10.
    opencv_imgproc.GaussianBlur(blurredImage, blurredImage, new Size(0, 0), 10);

    // Create a new image with the blurred background and paste the resized image
    // onto it
    int xOffset = (this.width - newWidth) / 2;
    int yOffset = (this.height - newHeight) / 2;
    // The fitted image never exceeds the target size because the casts truncate, so this Rect
    // always lies inside the background.
    resizedImage.copyTo(blurredImage.apply(new Rect(xOffset, yOffset, newWidth, newHeight)));

    applyWaterMark(blurredImage);
    applyWaterMarkText(blurredImage);

    // Convert the output image back to a BufferedImage
    OpenCVFrameConverter.ToMat converterToMat = new OpenCVFrameConverter.ToMat();
    Java2DFrameConverter java2DConverter = new Java2DFrameConverter();
    BufferedImage bufferedImage = java2DConverter.convert(converterToMat.convert(blurredImage));

    // Create output stream
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    ImageIO.write(bufferedImage, "jpg", outputStream);

    // Get resized image byte array
    byte[] outputImageBytes = outputStream.toByteArray();

    return outputImageBytes;
  }
}
