/*
 * Edits the game options, with the current puzzle number entered on six digit wheels, one per
 * decimal place, covering 0 to 999999. onCreate loads the stored settings into the wheels and
 * checkboxes, and only the music checkbox takes effect at once. onBackPressed reads every control
 * back into the settings and saves them. When a setting that affects play has changed, it also
 * marks the game state as unsaved and saves it before closing.
 */
package com.weldemex.marple;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import game.BaseActivity;
import app.game.MemoryGame;
import app.game.SoundManager;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * An activity for various game option settings, including the puzzle number
 */
public final class OptionsActivity extends BaseActivity {

    /**
     * Each wheel gets its own ten-digit adapter and shows five items at a time; onCreate passes
     * true as the visible flag for all six wheels.
     */
    private void setupTumbler(int id, boolean visible) {
        WheelView tumbler = findViewById(id);
        if (visible)
            tumbler.setVisibility(View.VISIBLE);
        else
            tumbler.setVisibility(View.GONE);
        tumbler.setViewAdapter(new NumberAdapter(this));
        tumbler.setVisibleItems(5);
        tumbler.setDrawShadows(false);
    }

    private int getTumblerValue() {
        WheelView[] tumblers = {
            findViewById(R.id.tumbler_singles),
            findViewById(R.id.tumbler_tens),
            findViewById(R.id.tumbler_hundreds),
            findViewById(R.id.tumbler_thousands),
            findViewById(R.id.tumbler_tensthousands),
            findViewById(R.id.tumbler_hundredsthousands)
        };
        // Weights each wheel by its place value, with index 0 as the ones. Wheels showing 0, 1, 2,
        // 3, 4, 5 from the highest place down give 12345. This relies on the adapter's item index
        // being equal to the digit shown.
        return tumblers[5].getCurrentItem() * 100000 +
               tumblers[4].getCurrentItem() * 10000 +
               tumblers[3].getCurrentItem() * 1000 +
               tumblers[2].getCurrentItem() * 100 +
               tumblers[1].getCurrentItem() * 10 +
               tumblers[0].getCurrentItem();
    }

    private void setTumblerValue(int value) throws Exception {
        // The range check guarantees that the padded string below has exactly six digits and no
        // minus sign.
        if (value < 0 || value >= 1000000)
            throw new Exception("Too high tumbler value");

        // Zero-pads to six characters, so 12345 becomes "012345" and character 0 feeds the
        // hundred-thousands wheel.
        String s = String.format("%06d", value);

        WheelView singles = findViewById(R.id.tumbler_singles);
        WheelView tens = findViewById(R.id.tumbler_tens);
        WheelView hundreds = findViewById(R.id.tumbler_hundreds);
        WheelView thousands = findViewById(R.id.tumbler_thousands);
        WheelView tensThousands = findViewById(R.id.tumbler_tensthousands);
        WheelView hundredsThousands = findViewById(R.id.tumbler_hundredsthousands);

        singles.setCurrentItem(Integer.parseInt(s.substring(5, 6)));
        tens.setCurrentItem(Integer.parseInt(s.substring(4, 5)));
        hundreds.setCurrentItem(Integer.parseInt(s.substring(3, 4)));
        thousands.setCurrentItem(Integer.parseInt(s.substring(2, 3)));
        tensThousands.setCurrentItem(Integer.parseInt(s.substring(1, 2)));
        hundredsThousands.setCurrentItem(Integer.parseInt(s.substring(0, 1)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        var game = MemoryGame.Companion.getInstance();
        final var settings = game.getSettings();

        // Tumblers
        setupTumbler(R.id.tumbler_singles, true);
        setupTumbler(R.id.tumbler_tens, true);
        setupTumbler(R.id.tumbler_hundreds, true);
        setupTumbler(R.id.tumbler_thousands, true);
        setupTumbler(R.id.tumbler_tensthousands, true);
        setupTumbler(R.id.tumbler_hundredsthousands, true);

        // Checkboxes
        final var chkShowWarnings = (CheckBox) findViewById(R.id.checkbox_show_warnings);
        final var chkAutoDeduce = (CheckBox) findViewById(R.id.checkbox_auto_deduce);
        final var chkAutoSort = (CheckBox) findViewById(R.id.checkbox_auto_sort);
        final var chkHandicap = (CheckBox) findViewById(R.id.checkbox_handicap);
        final var chkSfx = (CheckBox) findViewById(R.id.checkbox_sfx);
        final var chkMusic = (CheckBox) findViewById(R.id.checkbox_music);
        final var chkHideTimer = (CheckBox) findViewById(R.id.checkbox_hide_timer);
        final var chkTileZoom = (CheckBox) findViewById(R.id.checkbox_tile_zoom);

        try {
            setTumblerValue(settings.getCurrentPuzzle());
        } catch (Exception ex) {
            // out-of-range values leave the tumblers unchanged
        }
        chkShowWarnings.setChecked(settings.getShowWarnings());
        chkAutoDeduce.setChecked(settings.getAutoDeduce());
        chkAutoSort.setChecked(settings.getAutoSortClues());
        chkHandicap.setChecked(settings.getHandicap());
        chkSfx.setChecked(settings.getSoundEffects());
        // Music shows as on for any nonzero volume, and the hide-timer box is the inverse of the
        // show-timer setting.
        chkMusic.setChecked(settings.getMusicVolume() != 0.0f);
        chkHideTimer.setChecked(!settings.getShowGameTimer());
        chkTileZoom.setChecked(settings.getTileZoom());
        // The listener is attached after the setChecked call above, so loading the stored state
        // does not pause or resume playback. Toggling takes effect at once: volume 0.8 and resume
        // when checked, volume 0 and pause when not. The volume reaches storage through the
        // savePreferences calls in onBackPressed.
        chkMusic.setOnCheckedChangeListener((buttonView, isChecked) -> {
            var settings1 = MemoryGame.Companion.getInstance().getSettings();
            if (isChecked) {
                settings1.setMusicVolume(0.8f);
                SoundManager.Companion.getInstance().resume();
            }
            else {
                settings1.setMusicVolume(0.0f);
                SoundManager.Companion.getInstance().pause();
            }
        });
    }

    /**
     * Ten entries, 0 to 9, so an item's index equals its digit; getTumblerValue and
     * setTumblerValue both rely on this.
     */
    private final class NumberAdapter extends AbstractWheelTextAdapter {
        private final String[] numbers = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

        public NumberAdapter(Context context) {
            // Items inflate number_layout, and setItemTextResource makes the adapter put each
            // item's text into its R.id.number view.
            super(context, R.layout.number_layout, 0);
            setItemTextResource(R.id.number);
        }

        @Override
        public int getItemsCount() {
            return numbers.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return numbers[index];
        }
    }

    @Override
    public void onBackPressed() {
        var game = MemoryGame.Companion.getInstance();
        final var settings = game.getSettings();
        final var chkShowWarnings = (CheckBox) findViewById(R.id.checkbox_show_warnings);
        final var chkAutoDeduce = (CheckBox) findViewById(R.id.checkbox_auto_deduce);
        final var chkAutoSort = (CheckBox) findViewById(R.id.checkbox_auto_sort);
        final var chkHandicap = (CheckBox) findViewById(R.id.checkbox_handicap);
        final var chkSfx = (CheckBox) findViewById(R.id.checkbox_sfx);
        final var chkHideTimer = (CheckBox) findViewById(R.id.checkbox_hide_timer);
        final var chkTileZoom = (CheckBox) findViewById(R.id.checkbox_tile_zoom);

        int tumbler = getTumblerValue();
        // Only warnings, auto deduce, auto sort, handicap and the puzzle number count as changes;
        // sound effects, the timer and tile zoom are saved below without touching the game state.
        // The comparisons run before the setters, because afterwards every one of them would
        // match.
        boolean changed = settings.getShowWarnings() != chkShowWarnings.isChecked();
        changed = changed || settings.getAutoDeduce() != chkAutoDeduce.isChecked();
        changed = changed || settings.getAutoSortClues() != chkAutoSort.isChecked();
        changed = changed || settings.getHandicap() != chkHandicap.isChecked();
        changed = changed || settings.getCurrentPuzzle() != tumbler;

        settings.setCurrentPuzzle(tumbler);
        settings.setShowWarnings(chkShowWarnings.isChecked());
        settings.setAutoDeduce(chkAutoDeduce.isChecked());
        settings.setAutoSortClues(chkAutoSort.isChecked());
        settings.setHandicap(chkHandicap.isChecked());
        settings.setSoundEffects(chkSfx.isChecked());
        settings.setShowGameTimer(!chkHideTimer.isChecked());
        settings.setTileZoom(chkTileZoom.isChecked());
        settings.savePreferences(OptionsActivity.this);

        // Only a change counted above resets the game state's saved flag and writes the state out.
        if (changed) {
            MemoryGame.Companion.getInstance().getGameState().setGameStateSaved(false);
            MemoryGame.Companion.getInstance().getGameState().saveState(this);
        }
        MemoryGame.Companion.getInstance().getSettings().savePreferences(OptionsActivity.this);

        // finish() closes the screen in place of the default back handling, once all the settings
        // are stored.
        finish();
    }
}
