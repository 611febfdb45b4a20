package RENTENO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SendTest {
    private static MainCanvas openForm() throws Exception {
        // Soft left on the opened text switches to the form, screen state 1.
        MainCanvas canvas = Phone.start();
        Phone.openText(0, 0);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, MainCanvas.screenState);
        return canvas;
    }

    // Fire on the form, then the message box's text, closed by a key back to the form
    private static String send(MainCanvas canvas) throws Exception {
        Phone.key(Phone.FIRE);
        Phone.await(() -> MainCanvas.screenState == 13);
        String message = canvas.statusMessage;
        Phone.key('1');
        assertEquals(1, MainCanvas.screenState);
        return message;
    }

    private static String lastSms() throws Exception {
        List<String> lines = Files.readAllLines(Phone.SMS.toPath(), StandardCharsets.UTF_8);
        return lines.get(lines.size() - 1);
    }

    @Test
    public void formOpensWithTextAndFocusOnPhone() throws Exception {
        MainCanvas canvas = openForm();
        assertEquals(Utils.groups[1][0], canvas.messageField.text);
        assertEquals("+7", canvas.phoneField.text);
        assertTrue(canvas.phoneField.isFocused());
        assertEquals("", canvas.nameField.text);
    }

    @Test
    public void formKeysTypeChangeModeDeleteAndMoveFocus() throws Exception {
        MainCanvas canvas = openForm();
        // The phone field starts as "+7" with focus, so typing goes after the prefix.
        Phone.type("9");
        assertEquals("+79", canvas.phoneField.text);
        Phone.key(Phone.DOWN);
        assertTrue(canvas.messageField.isFocused());
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertTrue(canvas.nameField.isFocused());
        // Two taps of 2 give the second letter on that key.
        Phone.type("22");
        assertEquals("Б", canvas.nameField.text);
        Phone.key('#');
        // '#' changes the input mode, and the next letters come out lowercase.
        assertEquals(338, canvas.nameField.state);
        Phone.key('2');
        Phone.key('3');
        assertEquals("Ба", canvas.nameField.text);
        // The pending 'д' from key 3 only commits once the multi-tap delay has passed.
        Thread.sleep(800);
        assertEquals("Бад", canvas.nameField.text);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("Ба", canvas.nameField.text);
        // Soft left deleted the last letter; left moves the cursor back one, so 'ф' goes in before
        // 'а'.
        Phone.key(Phone.LEFT);
        Phone.type("7");
        assertEquals("Бфа", canvas.nameField.text);
        Phone.key('*');
        assertEquals(334, canvas.nameField.state);
        Phone.key(Phone.DOWN);
        assertTrue(canvas.phoneField.isFocused());
    }

    @Test
    public void multiTapCommitsAfter700Milliseconds() throws Exception {
        MainCanvas canvas = openForm();
        Phone.key(Phone.UP);
        Phone.key('2');
        // Each pause is shorter than the delay, so nothing commits yet; the check at 400 ms more,
        // 700 ms after the second tap, sees "Б".
        Thread.sleep(300);
        assertEquals("", canvas.nameField.text);
        Phone.key('2');
        Thread.sleep(300);
        assertEquals("", canvas.nameField.text);
        Thread.sleep(400);
        assertEquals("Б", canvas.nameField.text);
    }

    @Test
    public void sendsToNumberStartingWith8AsPlus7() throws Exception {
        MainCanvas canvas = openForm();
        // Two soft lefts delete "7" and "+", so the full number goes into an empty field.
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_LEFT);
        Phone.type("89161234567");
        Phone.key(Phone.UP);
        Phone.type("2");
        assertEquals("СМС отправлено", send(canvas));
        // The number starting with 8 reaches the network as +7 with the rest of the digits.
        assertEquals("+79161234567\t" + Utils.groups[1][0], lastSms());
    }

    @Test
    public void sendRefusesBadNumberEmptyNameAndNetworkError() throws Exception {
        MainCanvas canvas = openForm();
        Phone.key(Phone.UP);
        Phone.type("2");
        // The name is "А" but the phone is still bare "+7", so the number is refused and focus
        // goes back to it.
        assertEquals("Неверный формат номера", send(canvas));
        assertTrue(canvas.phoneField.isFocused());
        Phone.type("00");
        Phone.type("916123456");
        // Typing "00" puts a '+' into the field.
        assertEquals("+7+916123456", canvas.phoneField.text);
        assertEquals(Utils.getString(19), send(canvas));
        canvas.phoneField.text = "+79161234567";
        canvas.nameField.text = "";
        assertEquals("Введите пожалуйста имя", send(canvas));
        assertTrue(canvas.nameField.isFocused());
    }

    @Test
    public void recipientsAreRememberedOnceOfferedAndKeptAcrossStarts() throws Exception {
        MainCanvas canvas = openForm();
        canvas.phoneField.text = "+79161234567";
        Phone.key(Phone.UP);
        Phone.type("2");
        send(canvas);
        // Sending twice to the same number stores that recipient once, and the list keeps the
        // order of first sends.
        send(canvas);
        canvas.phoneField.text = "+79031112233";
        canvas.nameField.text = "Д";
        send(canvas);
        assertArrayEquals(new String[] {"А", "Д"}, canvas.contactNames);
        assertArrayEquals(new String[] {"+79161234567", "+79031112233"}, canvas.contactNumbers);

        canvas.nameField.text = "";
        assertEquals("Введите пожалуйста имя", send(canvas));
        // With the name empty after a refused send, soft key code 5 is offered, and soft left
        // opens the name list.
        assertEquals(5, canvas.softKeyCodes[0]);
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(canvas.nameField.isOpen());
        Phone.type("3");
        // Typing 3 and fire fill both fields from the remembered "Д" entry.
        Phone.key(Phone.FIRE);
        assertEquals("Д", canvas.nameField.text);
        assertEquals("+79031112233", canvas.phoneField.text);

        canvas.nameField.text = "";
        send(canvas);
        Phone.key(Phone.SOFT_LEFT);
        // Soft right closes the open list without picking anything.
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(!canvas.nameField.isOpen());
        Phone.key(Phone.SOFT_LEFT);
        Phone.type("9");
        Phone.key(Phone.FIRE);
        Phone.await(() -> canvas.nameField.isOpen());
        assertEquals(0, canvas.phoneBookNames.length);
        assertEquals(2, canvas.nameField.mode);
        assertEquals(1, MainCanvas.screenState);

        // Starting again with true reads the saved recipients back from storage.
        MainCanvas next = Phone.start(true);
        assertArrayEquals(canvas.contactNames, next.contactNames);
        assertArrayEquals(canvas.contactNumbers, next.contactNumbers);
    }

    @Test
    public void arrowsOntoTheEmptyNameOpenOrOfferTheRecipients() throws Exception {
        MainCanvas canvas = openForm();
        canvas.phoneField.text = "+79161234567";
        canvas.nameField.text = "А";
        send(canvas);
        canvas.phoneField.text = "+7";
        canvas.nameField.text = "";
        // With an incomplete number, moving up onto the empty name opens the recipient list at
        // once.
        Phone.key(Phone.UP);
        assertTrue(canvas.nameField.isOpen());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.DOWN);
        assertEquals(14, canvas.softKeyCodes[0]);
        canvas.phoneField.text = "+79161234567";
        // With a full number, the same move leaves the list closed and offers it on the left soft
        // key instead.
        Phone.key(Phone.UP);
        assertTrue(!canvas.nameField.isOpen());
        assertEquals(5, canvas.softKeyCodes[0]);
    }

    @Test
    public void brokenStoreIsDeletedAndStartGoesOn() throws Exception {
        Phone.start().shutdown();
        Phone.awaitDestroyed();
        RecordStore store = RecordStore.openRecordStore("options", true);
        // One byte in record 1 makes the stored options unreadable.
        store.setRecord(1, new byte[] {1}, 0, 1);
        store.closeRecordStore();
        MainCanvas canvas = Phone.start(true);
        assertEquals(0, canvas.contactNames.length);
        // The broken store is deleted, so no record stores remain after the start.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
    }

    @Test
    public void typingAndDeletingOnAWrappedLineKeepTheCursor() throws Exception {
        MainCanvas canvas = Phone.start();
        String text = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        FormItem field = new FormItem(canvas, "", (byte) 1, (byte) 1, new Rect(0, 0, 64, 200), text, (byte) 2, true, true, false);
        field.setFocused(true);
        // n is how many characters fit on the first wrapped line at width 60.
        int n = Utils.splitLines(text, 2, 60, null)[0].length();
        field.cursor = 3;
        // Down keeps the column, so the cursor moves from 3 to n + 3; with n = 10 the letter goes
        // in at 13 and the cursor ends at 14.
        Phone.press(field, Canvas.DOWN);
        field.keyPressed('2', 0);
        Thread.sleep(800);
        field.layout();
        assertEquals(text.substring(0, n + 3) + "А" + text.substring(n + 3), field.text);
        assertEquals(n + 4, field.cursor);
        field.deleteChar();
        assertEquals(text, field.text);
        Phone.press(field, Canvas.DOWN);
        // After the delete, down moves one more line, from n + 3 to 2n + 3.
        assertEquals(2 * n + 3, field.cursor);
    }
}
