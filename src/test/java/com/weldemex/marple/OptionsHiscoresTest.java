/*
 * Drives the options and hiscores activities under Robolectric and checks what ends up in Settings
 * and in the game state. Each test starts from Screens.freshGame, so it gets a new game singleton.
 * The options test moves the number wheels with synthetic touches and reads back the row that
 * shows the current item. The hiscores test edits the highlighted row and then empties the table
 * through the confirm dialog.
 */
package com.weldemex.marple;

import static com.weldemex.marple.Screens.dialog;
import static com.weldemex.marple.Screens.idle;
import static com.weldemex.marple.Screens.text;
import static com.weldemex.marple.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.MemoryGame;
import app.game.Settings;
import kankan.wheel.widget.WheelView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The options screen's wheels and check boxes, and the hiscore table. */
@RunWith(RobolectricTestRunner.class)
public class OptionsHiscoresTest {
    private MemoryGame game;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        game = Screens.freshGame();
        settings = game.getSettings();
    }

    /**
     * The wheel's children run from current minus half the visible count upward, so with five rows
     * shown, child 2 is the current item's row.
     */
    private static String digit(WheelView wheel) {
        return ((TextView) wheel.getChildAt(2).findViewById(R.id.number)).getText().toString();
    }

    @Test
    public void wheelsAndBoxesSetTheOptionsAndBackSavesThem() {
        // Puzzle 123456 puts 6 on the singles wheel and 5 on the tens wheel, which is what the
        // first two checks read.
        settings.setCurrentPuzzle(123456);
        game.getGameState().setGameStateSaved(true);
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        idle(100);
        WheelView singles = options.findViewById(R.id.tumbler_singles);
        WheelView tens = options.findViewById(R.id.tumbler_tens);
        assertEquals("6", digit(singles));
        assertEquals(5, tens.getCurrentItem());

        // Touch positions are given in row heights so that they do not depend on screen density.
        float item = singles.getChildAt(0).getHeight();
        touch(singles, MotionEvent.ACTION_DOWN, 10, 2.5f * item);
        // Up at 1.5 rows, down at 2.5 rows: dy is minus one row minus a pixel, which is past the
        // touch slop. (int) truncates the quotient of about -1.0 to -1, so target = 6 - (-1) = 7.
        touch(singles, MotionEvent.ACTION_UP, 10, 1.5f * item - 1);
        assertEquals("7", digit(singles));
        // Down and up at the same point stay under the slop, so this is a tap. The tap lands in
        // row 0, which holds item current - 2 = 5 - 2 = 3.
        touch(tens, MotionEvent.ACTION_DOWN, 10, 0.5f * item);
        touch(tens, MotionEvent.ACTION_UP, 10, 0.5f * item);
        assertEquals(3, tens.getCurrentItem());

        options.findViewById(R.id.checkbox_handicap).performClick();
        ((CheckBox) options.findViewById(R.id.checkbox_music)).performClick();
        // Unticking music shows up as a music volume of 0 rather than as a separate flag.
        assertEquals(0f, settings.getMusicVolume(), 0f);

        options.onBackPressed();
        assertTrue(options.isFinishing());
        // The settings are read again from a new instance, so the check covers what back wrote to
        // storage and not only the live object. The wheels now read 3 and 7, so 123456 becomes
        // 123437.
        Settings saved = new Settings(RuntimeEnvironment.getApplication());
        assertEquals(123437, saved.getCurrentPuzzle());
        assertTrue(saved.getHandicap());
        // A changed puzzle number invalidates the saved game.
        assertFalse(game.getGameState().getGameStateSaved());
    }

    @Test
    public void soundOnlyOptionsKeepTheSavedGame() {
        game.getGameState().setGameStateSaved(true);
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.findViewById(R.id.checkbox_sfx).performClick();
        options.findViewById(R.id.checkbox_tile_zoom).performClick();
        // Sound effects and tile zoom do not touch the puzzle, so the saved game has to survive
        // back.
        options.onBackPressed();
        assertFalse(settings.getSoundEffects());
        assertFalse(settings.getTileZoom());
        assertTrue(game.getGameState().getGameStateSaved());
    }

    @Test
    public void hiscoresShowStatisticsEditTheNewRowAndReset() {
        settings.setTotalGamesPlayed(2);
        // Time is kept in seconds: 7200 s shows as 02:00:00, and over 2 games the average is 3600
        // s, shown as 60:00.
        settings.setTotalTimePlayed(7200);
        game.getGameState().setGameStateSaved(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiscoresActivity.class).putExtra("index", 0);
        HiscoresActivity hiscores = Robolectric.buildActivity(HiscoresActivity.class, intent).setup().get();

        LinearLayout rows = hiscores.findViewById(R.id.hiscore_container);
        assertEquals(10, rows.getChildCount());
        assertEquals("10.", ((TextView) rows.getChildAt(9).findViewById(R.id.txt_hiscore_index)).getText().toString());
        assertEquals(hiscores.getString(R.string.label_total_time_played, "02:00:00"),
                ((TextView) hiscores.findViewById(R.id.txt_total_time_played)).getText().toString());
        assertEquals(hiscores.getString(R.string.label_avg_time_per_puzzle, "60:00"),
                ((TextView) hiscores.findViewById(R.id.txt_avg_time_per_puzzle)).getText().toString());
        // Opening the hiscores alone is enough to clear the saved-game flag.
        assertFalse(game.getGameState().getGameStateSaved());

        EditText name = rows.getChildAt(0).findViewById(R.id.edit_hiscore_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        // The pipe is stored as an underscore, as the check after the done action shows.
        name.setText("Jane|Doe");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Jane_Doe", new Settings(hiscores).getHiscores()[0].getName());
        assertEquals(View.GONE, name.getVisibility());
        assertEquals("Jane_Doe", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_hiscore_name)).getText().toString());

        hiscores.findViewById(R.id.btn_trash).performClick();
        // dialog() returns the newest dialog. Called again after yes, it returns the message that
        // follows the reset, not the confirm dialog.
        Dialog confirm = dialog();
        confirm.findViewById(R.id.btn_yes).performClick();
        // After the reset, row 0 holds the default entry named "Marple".
        assertEquals("Marple", settings.getHiscores()[0].getName());
        assertEquals(hiscores.getString(R.string.dialog_content_hiscores_reset), text(dialog(), R.id.txt_content));
    }
}
