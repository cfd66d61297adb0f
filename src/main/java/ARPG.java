/*
 * Starts the game as a MIDlet: the first startApp call gets the Display, builds the GameScreen2
 * canvas with a reference back to this MIDlet and shows it, while pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// 游戏入口类 - 仅负责初始化显示
public class ARPG extends MIDlet {
    public Display display;
    public GameScreen2 gameScreen;

    public void startApp() throws MIDletStateChangeException {
        // 1. 首次启动
        if (this.display == null) {
            // 2. 获取显示资源
            this.display = Display.getDisplay(this);
            // 3. 初始化游戏画面
            this.gameScreen = new GameScreen2(this);
            // 4. 设置当前屏幕
            this.display.setCurrent(this.gameScreen);
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
}
