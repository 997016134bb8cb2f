/*
 * Checks that FileType.getFileType takes the kind from the suffix after the last dot of the file
 * name itself, in any letter case, and gives OTHER when there is none.
 */
package com.priviren.xcloud.type;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The file kind that decides how a file is shown, opened and filtered comes from its name's suffix. */
public class FileTypeTest {

	@Test
	public void kindFollowsTheLastSuffixOfTheNameIgnoringCase() {
		assertEquals(FileType.IMAGE, FileType.getFileType("/sdcard/a.b/Photo.JPG"));
		assertEquals(FileType.VIDEO, FileType.getFileType("clip.mp4"));
		assertEquals(FileType.AUDIO, FileType.getFileType("song.mp3"));
		assertEquals(FileType.TORRENT, FileType.getFileType("linux.iso.torrent"));
		// A dot in a folder name does not count when the file name itself has no suffix.
		assertEquals(FileType.OTHER, FileType.getFileType("/sdcard/dir.jpg/readme"));
		// An empty suffix and a null name both give OTHER.
		assertEquals(FileType.OTHER, FileType.getFileType("trailingdot."));
		assertEquals(FileType.OTHER, FileType.getFileType(null));
	}
}
