package io.zalrilia.cv.image.resizers;

import java.io.IOException;

import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;

/**
 * Letterboxes the image: it is fitted inside width×height and centred on a solid fillColor canvas.
 */
public class ColorFillResizer extends AbstractImageResizer {

  private ColorFillResizer() {
  }

  public static AbstractImageResizer of(byte[] imageBytes) {
    AbstractImageResizer resizer = new ColorFillResizer();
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

    // Create a new image with the specified fill color
    Mat outputImage = new Mat(new Size(this.width, this.height), image.type(), parseColor(this.fillColor));

    // Calculate the x and y offsets to center the resized image in the output
    // image
    int xOffset = (this.width - newWidth) / 2;
    int yOffset = (this.height - newHeight) / 2;

    // Paste the resized image onto the center of the output image
    resizedImage.copyTo(outputImage.apply(new Rect(xOffset, yOffset, newWidth, newHeight)));

    applyWaterMark(outputImage);
    applyWaterMarkText(outputImage);

    byte[] outputImageBytes = toBytesArray(outputImage);
    return outputImageBytes;
  }

  /**
   * Expects exactly "#RRGGBB" with the leading "#". Returns a BGR Scalar to match OpenCV's channel
   * order.
   */
  private Scalar parseColor(String colorStr) {
    int r = Integer.valueOf(colorStr.substring(1, 3), 16);
    int g = Integer.valueOf(colorStr.substring(3, 5), 16);
    int b = Integer.valueOf(colorStr.substring(5, 7), 16);
    return new Scalar(b, g, r, 0);
  }

}
