package unnamed;

import java.util.Random;

/**
 * The battle screen's random source and layout on the 176x200 screen: the message box on top,
 * the field of battle, the party's status panel and the command bar at the bottom.
 */
public interface GameConstants {
    Random RANDOM = new Random();

    // Added to the positions of the units and their bounds
    int OFFSET_X = 0;
    int OFFSET_Y = 20;
    // The battle background and the fades
    int SCREEN_X = 0;
    int SCREEN_Y = 0;
    // The status panel, where the skill and item lists open too
    int STATE_BG_X = 0;
    int STATE_BG_Y = 140;
    // The MP cost label above the skill list
    int MP_COST_X = 124;
    int MP_COST_Y = 127;
    // Background x, y; text x (centre), y
    int[] MESSAGE_LAYOUT = {0, 0, 88, 3};
    // Highlight x, y; icon x, y; name x, y; MP cost x, y (right); item count x, y (right)
    int[] LIST_LAYOUT = {2, 142, 4, 143, 19, 143, 170, 129, 80, 146};
    // Per member, 60 pixels apart: portrait x, y; gauge background x, y; HP x (right), y; unused;
    // HP gauge x, y; MP x (right), y; unused; MP gauge x, y
    int[] STATUS_LAYOUT = {2, 142, 2, 161, 20, 163, 0, 0, 22, 165, 20, 172, 0, 0, 22, 174};
    // Up arrow x, y; down arrow x, y
    int[] ARROW_LAYOUT = {161, 142, 161, 168};
    // Bar x, y; first selector x, y (31 pixels a command); turn banner x, y
    int[] COMMAND_LAYOUT = {0, 182, 11, 185, 0, 182};
}
