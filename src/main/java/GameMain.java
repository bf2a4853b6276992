/*
 * MIDlet entry point that builds the display, the menu canvas and a stage-2 splash canvas, runs
 * the splash on its own thread and shows it on start. Help, about and ranking screens all share
 * one `form` field and one `backCommand`. A screen is built only while `form` is null. Back clears
 * both fields and returns to the menu canvas or to the static game screen `MenuCanvas.world`,
 * chosen by `menuCanvas.firstRun`.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class GameMain extends MIDlet implements CommandListener {
	/**
	 * 游戏主类<br/>
	 * 主菜单(menuCanvas)<br/>
	 * 加载画面(introCanvas)
	 */
	public Display display;
   
	public SplashCanvas introCanvas;
	public MenuCanvas menuCanvas;
	public SaveStore saveStore;
	
	public Command backCommand;
	public Command exitCommand;
	
	public Form form;

	public GameMain() {
		this.display = Display.getDisplay(this);
		this.menuCanvas = new MenuCanvas(this);
		this.introCanvas = new SplashCanvas(2, this);

		// The splash animation loop runs on its own thread, so the constructor returns at once
		// while `startApp` puts the splash on screen.
		Thread t = new Thread(this.introCanvas);
		t.start();
	}

	public void startApp() {
		this.show(this.introCanvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditionalDestroy) {
	}
	
	public void showHelp() {
		// A non-null form means help, about or ranking is already showing, so a second request is
		// ignored until the back command clears the field.
		if (this.form == null) {
			this.backCommand = new Command("返回", Command.BACK, 0);
			this.form = new Form("帮助");
			
			this.form.append("游戏背景：\n");
			this.form.append("一个黄昏的下午，精灵村庄像往常一样的祥和。突然天空阴暗了下来，一个女巫出现在了村庄的上空，将我们的主人公卡伊的女友抓走了。卡伊为了救出自己的女友踏上了冒险的旅程\n");
			this.form.append("游戏规则：\n");
			this.form.append("当玩家打开技能菜单时可以排列技能的顺序。在一定时间内连续击中怪物可以出现终极技能。怪物被打死后会掉出灵魂碎片，收集10个就可以使用魂爆技能，还可以购买生命。\n");
			this.form.append("操作方法：\n");
			this.form.append("游戏中用方向键和2、4、6、8键控制主角移动、跳跃以及进行菜单选择。\n");		
			this.form.append("游戏中5键实现发动攻击和确定功能。\n");
			this.form.append("游戏中7键实现打开/关闭暂停功能。\n");
			this.form.append("游戏中3键实现魂爆技能。\n");
			this.form.append("游戏中9键打开技能菜单。\n");
			this.form.append("游戏中右软键为返回键。用于关闭菜单和游戏提示\n");
			this.form.append("游戏中左软键能够打开系统菜单。\n");

			this.form.addCommand(this.backCommand);
			this.form.setCommandListener(this);
			this.show(this.form);
			}
	}
	
	public void showAbout() {
		if (this.form == null) {
			this.backCommand = new Command("返回", Command.BACK, 0);
			this.form = new Form("关于");
			
			this.form.append("发行商：示例发行公司\n");
			this.form.append("www.publisher.example\n");
			this.form.append("客服Email：service@publisher.example\n");
			this.form.append("客服电话：000-00000000\n");
			this.form.append("制作：示例制作公司\n");
			this.form.append("www.studio.example\n");
			this.form.append("工作小组：示例小组");
			this.form.append("项目总监：张三\n");
			this.form.append("程序设计：李四\n");
			this.form.append("游戏设计：张三\n");
			this.form.append("美术设计：王五\n");
			this.form.append("测试：赵六\n");
			this.form.append("版本号：V1.0.0.0\n");

			this.form.addCommand(this.backCommand);
			this.form.setCommandListener(this);
			this.show(this.form);
			}
	}
	/**
	 * Reads the first five entries of the static `MenuCanvas.levelScores`, which must therefore
	 * hold at least five values.
	 */
	public void showRanking() {
		if (this.form == null) {
			this.backCommand = new Command("返回", Command.BACK, 0);
			this.form = new Form("查看排行榜");
			
			this.form.append(new StringItem("第一名:", String.valueOf(MenuCanvas.levelScores[0])));
			this.form.append("\n");
			this.form.append(new StringItem("第二名:", String.valueOf(MenuCanvas.levelScores[1])));
			this.form.append("\n");
			this.form.append(new StringItem("第三名:", String.valueOf(MenuCanvas.levelScores[2])));
			this.form.append("\n");
			this.form.append(new StringItem("第四名:", String.valueOf(MenuCanvas.levelScores[3])));
			this.form.append("\n");
			this.form.append(new StringItem("第五名:", String.valueOf(MenuCanvas.levelScores[4])));
			this.form.addCommand(this.backCommand);
			this.form.setCommandListener(this);

			this.show(this.form);
			}
	}

	public void commandAction(Command command, Displayable displayable) {
		// Only the shared back command is handled. Nulling `form` and `backCommand` here is what
		// lets the next help, about or ranking call rebuild its screen.
		if (command == this.backCommand) {
			this.form = null;
			this.backCommand = null;
			// While `firstRun` is true the player returns to the menu canvas; otherwise back
			// returns to the running game screen.
			if (this.menuCanvas.firstRun) {
				this.show(this.menuCanvas);
			}
			else
			this.show(MenuCanvas.world);
		}
		
	}

	public void show(Displayable s) {
		this.display.setCurrent(s);
	}

	/**
	 * `destroyApp` does nothing here, so quitting reduces to telling the platform the MIDlet has
	 * ended.
	 */
	public void quit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
