/*
 * Each test here hands the Audio319774 class and tile index 2 to a static helper in
 * Audio319772Test, so the checks themselves are decided in those helpers. The tests keep no fields
 * and need no order among themselves.
 */
package net.fentedor.marioringtonessupermp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio319774 is cloned from Audio319772's template, so each of its jobs runs through the same
 * check, from its own tile with its own tracks, tags and manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319774Test {

    @Test
    public void listsItsTracks() {
        // The first argument is the screen under test and the second is the tile it is opened
        // from; every test below passes the same pair.
        Audio319772Test.listsTracks(Audio319774.class, 2);
    }

    @Test
    public void tappingARowPlaysIt() {
        Audio319772Test.tapPlays(Audio319774.class, 2);
    }

    @Test
    public void controlsPauseResumeSkipStopAndSeek() {
        Audio319772Test.controls(Audio319774.class, 2);
    }

    @Test
    public void shuffleAndRepeatChoicesAreKept() {
        Audio319772Test.shuffleAndRepeat(Audio319774.class, 2);
    }

    @Test
    public void contextMenuSetsRingtoneNotificationAndAlarmSound() {
        Audio319772Test.setsSounds(Audio319774.class, 2);
    }

    @Test
    public void contextMenuSharesTheTrack() {
        Audio319772Test.sharesTrack(Audio319774.class, 2);
    }

    @Test
    public void contextMenuShowsTheTrackInfoWithItsTags() {
        Audio319772Test.showsTrackInfo(Audio319774.class, 2);
    }

    @Test
    public void toolbarSharesWhatPlays() {
        Audio319772Test.toolbarShare(Audio319774.class, 2);
    }

    @Test
    public void streamInfoAfterRemoteTrackInfoShowsTheStreamsFigures() throws Exception {
        // The stream-info check is the one case that goes through a new ScreenHarness rather than
        // an Audio319772Test helper, still with this class and tile 2.
        new ScreenHarness().remoteThenStreamInfo(Audio319774.class, 2);
    }
}
