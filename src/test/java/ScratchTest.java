import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScratchTest
{
	static void snap(String name) throws Exception {
		Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		java.awt.Image a = ((org.microemu.device.j2se.J2SEMutableImage) f.get(GameMain.canvas)).getImage();
		BufferedImage b = new BufferedImage(a.getWidth(null), a.getHeight(null), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(a, 0, 0, null);
		ImageIO.write(b, "png", new File("/tmp/g-" + name + ".png"));
	}
	static Object g(String n) throws Exception { return Phone.field(Phone.game(), n); }
	static void state(String tag) throws Exception {
		System.out.println("ST " + tag + " frame " + GameMain.nowTime + " x " + g("heroX") + " y " + g("heroY") + " vy " + g("heroVelY") + " cam " + g("cameraX") + "," + g("cameraY") + " score " + g("score") + " lives " + GameMain.lives + " inMenu " + g("inMenu") + " dead " + g("heroDead") + " end " + g("levelEnd") + " clear " + g("clearState") + " items " + g("itemsGot") + " kills " + g("enemiesKilled") + " big " + GameMain.largeMode + " level " + GameMain.level + " time " + g("timeRemaining"));
	}
	@Test
	public void play() throws Exception
	{
		int lvl = Integer.getInteger("lvl", 0);
		Phone.start();
		Phone.toMainMenu();
		for (int i = 0; i <= 20; i++) GameMain.flagsCurrent[i] = true;
		Phone.press(Phone.SELECT, Phone.SELECT);
		for (int i = 0; i < lvl; i++) Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.waitFor("game", () -> Phone.game() != null && GameMain.loaded == GameMain.total);
		Phone.frames(10);
		snap("0-story");
		for (int i = 0; i < 5 && (Boolean) g("inMenu"); i++) { Phone.press(Phone.SELECT); Phone.frames(30); snap("0-story" + i); }
		Phone.frames(10);
		state("start");
		snap("1-start");
		for (int k = 0; k < 12; k++) {
			DisplayHold.down(Phone.RIGHT);
			Phone.frames(12);
			state("run" + k);
			snap("run" + k);
			if (k % 2 == 1) { Phone.press(Phone.UP); state("jump" + k); }
			DisplayHold.up(Phone.RIGHT);
		}
		Phone.frames(60);
		state("final");
		snap("final");
	}
	static class DisplayHold {
		static void down(int k) { MIDletBridge.getMIDletAccess(GameMain.midlet).getDisplayAccess().keyPressed(k); }
		static void up(int k) { MIDletBridge.getMIDletAccess(GameMain.midlet).getDisplayAccess().keyReleased(k); }
	}
}
