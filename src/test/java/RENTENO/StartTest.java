/*
 * Starts the midlet and checks the finished loading, the main menu, the about dialog and the two
 * ways of ending, one of which saves options that a later start with true reads back.
 */
package RENTENO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsStringsThenShowsMainMenu() throws Exception {
        MainCanvas canvas = Phone.start();
        assertEquals(MainCanvas.progressMax, canvas.progress);
        assertArrayEquals(new String[] {"Поздравления", "Любовь", "Дружба", "Шутки", "О программе", "Выход"},
                canvas.mainMenu.items);
        assertArrayEquals(new int[] {13, 8, 4}, canvas.softKeyCodes);
    }

    @Test
    public void aboutShowsTextAndVersionThenGoesBack() throws Exception {
        MainCanvas canvas = Phone.start();
        // Moving down length − 2 times selects the item before last, "О программе".
        for (int i = 0; i < canvas.mainMenu.items.length - 2; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertEquals(10, MainCanvas.screenState);
        // The about text is string 20 followed by the version.
        assertEquals(Utils.getString(20) + "1.0.0", canvas.dialogScreen.text);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(4, MainCanvas.screenState);
    }

    @Test
    public void lastItemSavesOptionsAndEnds() throws Exception {
        MainCanvas canvas = Phone.start();
        canvas.optionFlag = true;
        // Moving down length − 1 times selects the last item, "Выход", which saves optionFlag
        // before the app is destroyed.
        for (int i = 0; i < canvas.mainMenu.items.length - 1; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.awaitDestroyed();
        assertEquals(true, Phone.start(true).optionFlag);
    }

    @Test
    public void rightSoftKeyInMenuEnds() throws Exception {
        Phone.start();
        Phone.key(Phone.SOFT_RIGHT);
        Phone.awaitDestroyed();
    }
}
