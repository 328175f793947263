/*
 * Checks that the sound and vibration switches flip their menu labels and flags, are written to
 * the GameConfig record and come back on the next start, and that SoundPool honours a stop or play
 * issued while a player is still being made.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest {

	@Test
	public void soundAndVibrationSwitchOffAreSavedAndAppliedAtTheNextStart() throws Exception {
		Object menu = Phone.startToMenu();
		Phone.menuTo(menu, "Sound on");
		Phone.press("SELECT");
		assertEquals("Sound off", Phone.get(menu, "menuLabel"));
		assertTrue((Boolean) Phone.get(Phone.get(menu, "sound"), "muted"));
		Phone.menuTo(menu, "Vibration on");
		Phone.press("SELECT");
		assertEquals("Vibration off", Phone.get(menu, "menuLabel"));
		assertTrue((Boolean) Phone.get(Phone.get(menu, "vibrator"), "disabled"));

		// The record holds an int, here 0, then two booleans, both true once both switches are
		// off.
		RecordStore config = RecordStore.openRecordStore("GameConfig", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(config.getRecord(1)));
		config.closeRecordStore();
		assertEquals(0, record.readInt());
		assertTrue(record.readBoolean());
		assertTrue(record.readBoolean());

		Object next = Phone.startToMenu();
		assertTrue((Boolean) Phone.get(Phone.get(next, "sound"), "muted"));
		assertTrue((Boolean) Phone.get(Phone.get(next, "vibrator"), "disabled"));
		Phone.menuTo(next, "Sound off");
		Phone.press("SELECT");
		assertEquals("Sound on", Phone.get(next, "menuLabel"));
	}

	@Test
	public void aStopOrPlayWhileThePlayerIsCreatedIsTakenBeforeItStarts() {
		SoundPool sound = new SoundPool(2);
		int music = sound.addSource("/ti1.mid");
		int other = sound.addSource("/ti1.mid"); // a MIDI player is the one this machine can create
		// another sound at once after the start: the music's player is still being created
		sound.play(music, 0);
		sound.stop(0);
		sound.play(other, 1);
		// loaderThread turning null is taken as the end of the player's creation; only the later
		// play of the other source may be left playing.
		Phone.waitFor(() -> Phone.get(sound, "loaderThread") == null ? sound : null, 10000);
		assertEquals(other, Phone.get(sound, "playingIndex"));
		// a pause at once after the start: the music does not start
		sound.play(music, 0);
		sound.stop(0);
		Phone.waitFor(() -> Phone.get(sound, "loaderThread") == null ? sound : null, 10000);
		// The stop issued during creation leaves no player.
		assertNull(Phone.get(sound, "player"));
	}
}
