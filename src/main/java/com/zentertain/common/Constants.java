/*
 * Holds a fixed value shared across packages: a single string constant.
 */
package com.zentertain.common;

public class Constants {
    // The gallery folder (MediaStore relative path) that saved photos go to.
    public static final String SAVE_FOLDER = "Pictures/SquareEditor";
}
