/*
 * Generates Android dimension resource files for a fixed list of screen sizes. For each entry in
 * PIXS, main creates res/values-WxH/screen.xml under PATH, or plain res/values for the zero entry,
 * and writes the XML header. It then lets build emit the h1..h640 and w1..w360 entries, scaled
 * against the 640x360 base in RELATION_SIZE, and appends a string holding the directory name.
 */
package com.gizwits.scanlibrary.zxing.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.DecimalFormat;

public class DimensBuilder {
	private static final String PATH = "E:/";
	private static final int[] RELATION_SIZE = new int[] { 640, 360 };
	private static final int[] PIXEL_DEFAUL = new int[] { 0, 0 };

	/**
	 * The first entry is the zero pair, which selects the unsuffixed directory and plain dp values
	 * instead of scaled px.
	 */
	private static final int[][] PIXS = new int[][] { PIXEL_DEFAUL,
			new int[] { 800, 480 }, new int[] { 854, 480 },
			new int[] { 960, 540 }, new int[] { 1024, 600 },
			new int[] { 1184, 720 }, new int[] { 1196, 720 },
			new int[] { 1280, 720 }, new int[] { 1024, 768 },
			new int[] { 1280, 768 }, new int[] { 1280, 800 },
			new int[] { 1812, 1080 }, new int[] { 1920, 1080 },
			new int[] { 1920, 1200 } , new int[] { 2560, 1440 }, new int[] { 2880, 1440 }, new int[] { 2880, 1080 } };

	/**
	 * Two decimals with no forced integer digit, so 1.25 prints as "1.25" and 1.334375 as "1.33".
	 */
	private static final DecimalFormat df = new DecimalFormat(".00");

	public DimensBuilder() {

	}

	public static void main(String[] args) {
		PrintWriter pw = null;

		try {
			for (int pix[] : PIXS) {
				String resPath = "res/values";
				if (pix[0] != 0) {
					resPath += "-" + pix[0] + "x" + pix[1];
				}

				File f = new File(PATH + resPath + "/screen.xml");
				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}
				pw = new PrintWriter(f);

				pw.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				pw.println("<resources>");

				build(pw, pix);
				pw.println("<string name=\"test_res_dir_name\">" + resPath + "</string>");
				pw.println("</resources>");
				pw.flush();
				pw.close();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally {
			// A failure on any file ends the loop and leaves later sizes unwritten; the empty
			// catch absorbs the NullPointerException raised when the first file failed and pw is
			// still null.
			try {
				pw.close();
			} catch (Exception e) {

			}
		}
	}

	private static void build(PrintWriter pw, int[] pix) {
		for (int i = 1; i <= RELATION_SIZE[0]; i++) {
			if (pix[0] != 0) {
				// Scales i by the first dimension over 640: for 1280x720, h1 = 1*1280/640 =
				// "2.00px" and h640 = "1280.00px".
				double px = i * 1.0f * pix[0] / RELATION_SIZE[0];
				pw.println("<dimen name=\"h" + i + "\">" + df.format(px) + "px"
						+ "</dimen>");

			} else {
				pw.println("<dimen name=\"h" + i + "\">" + i + "dp"
						+ "</dimen>");

			}
			pw.flush();
		}
		for (int i = 1; i <= RELATION_SIZE[1]; i++) {
			if (pix[1] != 0) {
				// Same scaling on the second dimension over 360: for 1280x720, w10 = 10*720/360 =
				// "20.00px".
				double px = i * 1.0f * pix[1] / RELATION_SIZE[1];
				pw.println("<dimen name=\"w" + i + "\">" + df.format(px) + "px"
						+ "</dimen>");

			} else {
				pw.println("<dimen name=\"w" + i + "\">" + i + "dp"
						+ "</dimen>");
			}
			pw.flush();
		}
	}
}
