/*
 * Checks `Clip.parseTitle`, which splits an episode's title into series, season and episode names.
 * Each case builds a clip with an id and title, parses it, and asserts `parsed` and the fields it
 * filled. Episodes under a series folder take their season from the "SEA_" part of the id; others
 * read a "(season/episode)" mark from the title; titles without a mark, and movies, are handled
 * separately.
 */
package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Clip.parseTitle: series, season and episode names of an episode's title. */
public class ClipTitleTest {
	/**
	 * Builds a clip with content type 2 and parses it, asserting it was parsed.
	 */
	private static Clip episode(String id, String title) {
		Clip clip = new Clip();
		clip.contentType = 2;
		clip.id = id;
		clip.title = title;
		clip.parseTitle();
		assertTrue(clip.parsed);
		return clip;
	}

	@Test
	public void seriesFolderEpisodeTakesSeasonFromItsSeasonId() {
		// The season comes from SEA_3, padded to "03"; the title is kept whole as the episode
		// title.
		Clip one = episode("V_S^SER_1^SEA_3^MI_4", "01 Pilot");
		assertEquals("03", one.season);
		assertEquals("01 Pilot", one.episodeTitle);
		assertEquals("12", episode("V_S^SER_1^SEA_12^MI_5", "02 Dawn").season);
	}

	@Test
	public void otherEpisodesSplitSeriesSeasonAndEpisode() {
		// "(1/02)" gives season "01" and episode "02", which is prefixed to the name: "02. Dawn".
		Clip plain = episode("V_T^MI_4", "Northern Lights (1/02): Dawn");
		assertEquals("Northern Lights", plain.seriesTitle);
		assertEquals("01", plain.season);
		assertEquals("02. Dawn", plain.episodeTitle);

		// The mark may follow the episode name instead: "Dawn: (12/03) Northern Lights" gives
		// season "12" and "03. Dawn".
		Clip swapped = episode("V_T^MI_4", "Dawn: (12/03) Northern Lights");
		assertEquals("Northern Lights", swapped.seriesTitle);
		assertEquals("12", swapped.season);
		assertEquals("03. Dawn", swapped.episodeTitle);
	}

	@Test
	public void titlesWithoutSeasonMarksStayWhole() {
		Clip other = episode("V_T^MI_4", "Just a title");
		assertNull(other.seriesTitle);
		assertNull(other.season);
		assertEquals("Just a title", other.episodeTitle);
		// A title under a plain folder ("V_F") keeps its "S01E02" text whole.
		assertEquals("S01E02 Dawn", episode("V_F^FOL_2^MI_4", "S01E02 Dawn").episodeTitle);

		Clip movie = new Clip();
		// Content type 1: the clip is parsed but gets no episode title.
		movie.contentType = 1;
		movie.id = "V_M^MI_1";
		movie.title = "Big Trip";
		movie.parseTitle();
		assertTrue(movie.parsed);
		assertNull(movie.episodeTitle);
	}
}
