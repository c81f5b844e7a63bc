/*
 * Reads an image with OpenCV and converts it to grayscale. It runs a MOG2 background subtractor
 * over that single grayscale frame and uses the resulting mask to copy pixels of the original
 * color image into a new image. Each intermediate step is written to a JPEG for comparison. A
 * separate helper blurs an image file in place with a 3x3 Gaussian kernel.
 */
package io.zalrilia;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.global.opencv_video;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Size;
import org.bytedeco.opencv.opencv_video.BackgroundSubtractorMOG2;

public class Smoother {


    /**
     * Overwrites the input file with the blurred pixels, and imwrite picks the output encoding
     * from the extension of that same path.
     */
    public static void smooth(String filename) {
        //read file
        Mat image = opencv_imgcodecs.imread(filename);

        if (!image.empty()) {
            //apply gaussian blur
            opencv_imgproc.GaussianBlur(image, image, new Size(3, 3), 0);

            //write file
            opencv_imgcodecs.imwrite(filename, image);
        }
    }

    public static void main(String[] args) {
        String fileName = "/Users/sample-user/Downloads/IMG_7284-fotor-bg-remover-2023102692942.png";
        String fileNameOut = "/Users/sample-user/Downloads/No-bkg.jpeg";
        String fileNameGray = "/Users/sample-user/Downloads/No-bkg-Gray.jpeg";
        String fileNameBgv = "/Users/sample-user/Downloads/No-bkg-Bgv.jpeg";
        String fileNameMask = "/Users/sample-user/Downloads/No-bkg-Bgv-Mask.jpeg";

        Mat image = opencv_imgcodecs.imread(fileName);

        Mat grayImage = new Mat();
        // The color original in image is left untouched so it can later be copied through the
        // mask.
        opencv_imgproc.cvtColor(image, grayImage, opencv_imgproc.COLOR_BGR2GRAY);
        // Save the original grayscale image (for comparison)

        opencv_imgcodecs.imwrite(fileNameGray, grayImage);

        // Create a background subtractor
        BackgroundSubtractorMOG2 subtractor = opencv_video.createBackgroundSubtractorMOG2();

        // Apply the background subtractor to the grayscale image
        Mat foregroundMask = new Mat();
        subtractor.apply(grayImage, foregroundMask);

        opencv_imgcodecs.imwrite(fileNameBgv, grayImage);

        // Writes the inverted mask into grayImage, replacing its grayscale pixels; foregroundMask
        // itself is unchanged, and it is what gets saved and used for copying.
        opencv_core.bitwise_not(foregroundMask, grayImage);
        // Save the foreground mask (for comparison)
        opencv_imgcodecs.imwrite(fileNameMask, foregroundMask);

        Mat resultImage = new Mat();


        // Copy the masked region of the original image into the result image
        image.copyTo(resultImage, foregroundMask);
        // Save the result image
        opencv_imgcodecs.imwrite(fileNameOut, resultImage);
    }
}
