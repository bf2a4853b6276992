/*
 * Full-screen canvas that plays a timed sequence chosen by `stage`. Stage 2 shows intro images,
 * then the menu. Stage 8 shows closing text, then quits. Stages 0, 3 and 4 build and load the
 * static `MenuCanvas.world` game screen before showing it. Stage 1 loads the menu and reopens it.
 * `run` advances `frame` about every 150 ms and repaints; `paint` draws by `frame`, and at the
 * last frame switches what the display shows.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {
	public GameMain game;
	public int stage = 0;

	/**
	 * The fixed 176x208 size drives all layout and is never read from the canvas.
	 */
	public int width = 176;
	public int height = 208;

	public int frame;

	public Thread thread;

	public Image monternetImage;
	public Image tomImage;
	public Image sloganImage;
	public Image logoImage;
	public Image logo2Image;
	public Image logo3Image;

	public Image bg0Image;

	public Image bg2Image;
	public Image bg3Image;
	public Image bg4Image;

	public int bgOffsetA = 0;
	public int bgOffsetB = 0;
	
	/**
	 * `paint` clears the flag on entry and sets it on exit, and `run` asks for a new repaint only
	 * when it is set.
	 */
	public boolean painted = false;
	/**
	 * `stage` decides which images are loaded; an `IOException` is swallowed and leaves the image
	 * field null.
	 */
	public SplashCanvas(int stage, GameMain game) {
		this.stage = stage;
		this.game = game;

		if (stage == 2) {
			try {
				this.monternetImage = Image.createImage("/monternet.png");
				this.tomImage = Image.createImage("/tom.png");
				this.sloganImage = Image.createImage("/slogan.png");
				this.logoImage = Image.createImage("/logo.png");
				this.logo2Image = Image.createImage("/logo2.png");
				this.logo3Image = Image.createImage("/logo3.png");
			} catch (IOException e) {
			}
		}

		if (stage == 0) {
			try {
				// The fields were just nulled, so each check below is always true and each image
				// is always loaded.
				this.bg0Image = null;
				this.bg2Image = null;
				this.bg3Image = null;
				this.bg4Image = null;
			if (this.bg0Image == null)
				this.bg0Image = Image.createImage("/bg0.png");

			if (this.bg2Image == null)
				this.bg2Image = Image.createImage("/bg2.png");
			
			if (this.bg3Image == null)
				this.bg3Image = Image.createImage("/bg3.png");
			
			if (this.bg4Image == null)
				this.bg4Image = Image.createImage("/bg4.png");
			} catch (IOException e) {
			}
			
		}
		if (stage == 1) {
			try {
				this.bg0Image = null;
			if (this.bg0Image == null)
				this.bg0Image = Image.createImage("/bg0.png");

			} catch (IOException e) {

			}
			
		}
	}
	
	public void paint(Graphics g) {
			painted = false;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, this.width, this.height);
	
			if (this.stage == 2) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, this.width, this.height);
	
				// Over frames 0 to 8 the slogan is revealed by widening the clip 16 px per frame;
				// at frame 3 it is 48 px wide. Frames 9 to 17 and 18 to 26 show the next images.
				if (this.frame < 9) {
					g.drawImage(this.monternetImage, this.width / 2,
							this.height / 2 - 30, Graphics.HCENTER | Graphics.VCENTER);
					g.setClip(this.width / 2 - 60, this.height / 2 + 30,
							this.frame * 16, 20);
					g.drawImage(this.sloganImage, this.width / 2 - 60,
							this.height / 2 + 30, 0);
					g.setClip(0, 0, this.width, this.height);
				} else if (this.frame < 18) {
					g.drawImage(this.tomImage, this.width / 2, this.height / 2,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (this.frame < 27) {
					g.drawImage(this.logo3Image, this.width / 2,
							this.height / 2 - 50, Graphics.HCENTER
									| Graphics.VCENTER);
					g.drawImage(this.logoImage, this.width / 2,
							this.height / 2 + 40, Graphics.HCENTER
									| Graphics.VCENTER);
					g.drawImage(this.logo2Image, this.width / 2 + 40,
							this.height / 2, 0);
				} else if (this.frame >= 27) {
					this.game.introCanvas = null;
					this.game.show(this.game.menuCanvas);
					this.monternetImage = null;
					this.tomImage = null;
					this.sloganImage = null;
					this.logoImage = null;
					this.logo2Image = null;
					this.logo3Image = null;
				}
			} else if (this.stage == 8) {
				// The loop stops at 30 after one more repaint, which reaches the quit branch.
				if (this.frame < 30) {
					g.setColor(255, 255, 255);
					g.drawString("感谢使用示例发行公司产品", this.width / 2,
							this.height / 2 - 30 - 15, Graphics.HCENTER
									| Graphics.TOP);
					g.drawString("敬请关注", this.width / 2, this.height / 2 - 30,
							Graphics.HCENTER | Graphics.TOP);
					g.drawString("示例制作公司其他产品", this.width / 2, this.height / 2
							- 30 + 15, Graphics.HCENTER | Graphics.TOP);
					g.drawString("www.studio.example", this.width / 2,
							this.height / 2 - 30 + 30, Graphics.HCENTER
									| Graphics.TOP);
				} else {
					this.game.introCanvas = null;
					this.game.quit();
				}
			} else if (this.stage == 0) {
				// Frames 0 to 4 show bg0. Frames 5 to 30 show bg2 shaken by `bgOffsetA`. Frames 31
				// to 60 show bg3 with bg4 inside a 40x28 clip, moved by `bgOffsetB`.
				if (this.frame < 5) {
					g.drawImage(this.bg0Image, this.width / 2, 72, Graphics.HCENTER | Graphics.TOP);
				} else if (this.frame >= 5 && this.frame < 31) {
					g.drawImage(this.bg2Image, this.width / 2, 72+bgOffsetA, Graphics.HCENTER | Graphics.TOP);
				} else if (this.frame >= 31 && this.frame < 61) {
					g.drawImage(this.bg3Image, this.width / 2, 72, Graphics.HCENTER | Graphics.TOP);
					g.setClip(60, 72, 40, 28);
					g.drawImage(this.bg4Image, 60, 72+bgOffsetB, 0);
					g.setClip(0, 0, this.width, this.height);
				}	
			}
			else if (this.stage == 1) {
				
					
					// After 25 frames the menu is shown again with input enabled and the menu
					// active.
					if (this.frame < 25) {
						g.drawImage(this.bg0Image, 0, 0, 0);
					}
					else {
						this.game.introCanvas = null;
						this.game.show(this.game.menuCanvas);
						this.game.menuCanvas.inputEnabled = true;
						this.game.menuCanvas.ready=false;
						this.game.menuCanvas.menuActive=true;
	
				}
			}
			else if(this.stage==4) {
				// Stages 3 and 4 draw the same loading text for frames below 25.
				if (this.frame < 25) {
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, 176, 208);
					g.setColor(255, 255, 255);
					g.drawString("载入中", this.width / 2, 64, Graphics.HCENTER | Graphics.TOP);
				}
			}
			else if(this.stage==3) {
				if (this.frame < 25) {
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, 176, 208);
					g.setColor(255, 255, 255);
					g.drawString("载入中", this.width / 2, 64, Graphics.HCENTER | Graphics.TOP);
				}
			}
			painted=true;
			System.gc();
	}

	public void run() {
			this.frame = 0;
			// This thread is never started. It serves only as a lock object, because `wait(150)`
			// needs its monitor to be held.
			this.thread=new Thread(this.game.introCanvas);
			synchronized (this.thread) {
			// The last frame per stage is 27 for stage 2, 61 for stage 0, 25 for stages 1, 3 and
			// 4, and 30 for stage 8 and any other stage.
			while (this.frame < ((this.stage == 2) ? 27 : ((this.stage == 8) ? 30 : ((this.stage == 0) ? 61 : ((this.stage == 1) ? 25 : ((this.stage == 3) ? 25 : ((this.stage == 4) ? 25 : 30))))))){
				try{
					switch (this.stage) {
						case 8 :
							this.frame++;
							break;
						
						case 2 :
							this.frame++;
							break;
	
						case 1 :
							this.frame++;
							// Menu images load on the first tick and the menu timer starts on the
							// tenth.
							if(this.frame == 1) {
								this.game.menuCanvas.loadImages();
							} else if (this.frame == 10){
								this.game.menuCanvas.startTimer();
							}
							break;
						case 3 :
							this.frame++;
							
							// Stage 3 adds 2 to `frame` each tick. `frame` runs 2, 4, 6 up to 24,
							// and the next tick reaches 25 and hits the final branch.
							if(this.frame == 1) {
								if (MenuCanvas.world == null) {
									MenuCanvas.world = new GameScreen(this.game);
								}
								MenuCanvas.world.loadImages();
								this.frame++;
								break;
							} else if (this.frame == 3) {
								MenuCanvas.world.setupGame(3);
								MenuCanvas.world.loadBackground(MenuCanvas.world.stage);
								this.frame++;
								break;
							} else if(this.frame>=25) {
								this.game.show(MenuCanvas.world);
								this.game.introCanvas = null;
								this.bg0Image = null;
								this.bg2Image = null;
								this.bg3Image = null;
								this.bg4Image = null;
							}
							this.frame++;
							break;							
						case 4 :
							this.frame++;
							if(this.frame == 1) {
								if (MenuCanvas.world == null) {
								MenuCanvas.world = new GameScreen(this.game);
								}
								MenuCanvas.world.loadImages();
							} else if (this.frame == 3) {
								MenuCanvas.world.setupGame(2);
								MenuCanvas.world.loadBackground(MenuCanvas.world.stage);
							} else if(this.frame>=25) {
								this.game.show(MenuCanvas.world);
								this.game.introCanvas = null;
								this.bg0Image = null;
								this.bg2Image = null;
								this.bg3Image = null;
								this.bg4Image = null;
							}
							break;
						case 0 :
							this.frame++;
							// Odd frames add 8 and even frames subtract 8, so from 0 the offset
							// swings between 8 and 0.
							if (this.frame % 2 == 0)
								bgOffsetA -= 8;
							else
								bgOffsetA += 8;
	
							// Over frames 40 to 60 the offset falls 2 per frame to -42, sliding
							// bg4 upward within its clip.
							if(this.frame >= 40 && this.frame < 61)
								bgOffsetB -= 2;
							if(this.frame == 1) {
								if (MenuCanvas.world == null) {
								MenuCanvas.world = new GameScreen(this.game);
								}
								MenuCanvas.world.loadImages();
							} else if (this.frame == 3) {
								MenuCanvas.world.setupGame(0);
								MenuCanvas.world.loadBackground(MenuCanvas.world.stage);
							} else if(this.frame >= 61) {
								if (MenuCanvas.world == null) {
								MenuCanvas.world = new GameScreen(this.game);
								}
								this.game.show(MenuCanvas.world);
								this.game.introCanvas = null;
								this.bg0Image = null;
								this.bg2Image = null;
								this.bg3Image = null;
								this.bg4Image = null;
							}
							break;

					}
					
					// The second `serviceRepaints` makes the frame's paint finish before the
					// thread waits.
					this.serviceRepaints();
					if(painted)
						this.repaint();
					this.serviceRepaints();
					// The timed wait paces each tick at about 150 ms. Any exception, including an
					// interrupt, is swallowed and the loop goes on.
					this.thread.wait(150);
				}catch (Exception e) {
				} 
			}

		}
	}
}
