/*
 * Paints the battle screen and its overlays, and runs a scrolling caption player. renderScreen
 * picks a view from phase: a loading bar (4), render (2), the caption scroller (3), a dialog (20).
 * Otherwise it picks from busy, autoPlay and state, and the map view draws tiles, units, the move
 * path, cursor, effects, the terrain and unit panels, combat stats and letterbox bars. startText
 * and startTextLines save phase in startTick and switch to phase 3; advanceText scrolls the
 * caption each tick and restores the saved phase when it closes. Each method first compares one
 * static check field with an entry of CheckTable.values and does nothing, or returns 0, when they
 * differ.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Game state for a battle map; the coordinates of cells, camera and cursor are shared by the
 * painting methods below.
 */
public final class Battle extends GameState {
  /**
   * Height of the terrain panel at the bottom of the map view; renderScreen also derives half from
   * it.
   */
  public static byte flashState;
  public int width;
  public int height;
  public int originY;
  public byte fadeLevel;
  /**
   * Key code tested in advanceText to close a caption, and the panel type passed to drawPanel.
   */
  public static int attackKey;
  public static int SideBar;
  /**
   * Looked up from the string table once per instance, when it is constructed.
   */
  public String optionLabels[]={GameState.getString(12),GameState.getString(13),GameState.getString(14),GameState.getString(16),GameState.getString(17),GameState.getString(37),GameState.getString(38)};
  public static String bannerTexts[];
  public static String hintTexts[];
  // Defence value of each terrain type.
  public static byte[] animTable;
  /**
   * Indexed by terrainAt(cursorX, cursorY) to name the terrain under the cursor; the last two
   * entries repeat strings 114 and 119.
   */
  public String levelNames[]={GameState.getString(101),GameState.getString(102),GameState.getString(103),GameState.getString(104),GameState.getString(105),GameState.getString(106),GameState.getString(107),GameState.getString(108),GameState.getString(109),
      GameState.getString(110),GameState.getString(111),GameState.getString(112),GameState.getString(113),GameState.getString(114),GameState.getString(115),GameState.getString(116),GameState.getString(117),GameState.getString(118),GameState.getString(119),
      GameState.getString(114),GameState.getString(119)};

  /**
   * Side of one map cell in pixels; every cell-to-pixel conversion multiplies by it, e.g. cell 3
   * starts at pixel 72.
   */
  private static final int PIXELS_PER_GRID=24;

  public int pixelWidth;
  public int pixelHeight;
  /**
   * Scroll offsets added to cell pixel positions; they are negative once the map has scrolled
   * right or down.
   */
  public int cameraX;
  public int cameraY;
  public int tileHeight;
  /**
   * Indexed [tileSet][tile image]; tileSet picks the set that paintMap draws.
   */
  public Bitmap tileImages[][];
  public int tileSet;

  // Cursor
  public Sprite cursorSprite;
  public Sprite arrowIconSprite;
  public Sprite border;
  public Sprite cursor2;
  public Sprite cursorSprite3;
  public int cursorX, cursorY;

  /**
   * Indexed [column][row]; values above 89 are overlay tiles that paintMap draws over a base tile.
   */
  public byte tileLayout[][];
  public byte state;
  public int mode;
  public int actorIndex;
  public Unit[] actors;
  public Unit selectedUnit;
  /**
   * Per-cell marker; paintMap draws the alphaSprite highlight on cells whose value is above 0.
   */
  public byte tileFlags[][];
  public boolean moving;
  public boolean altFrame;
  public boolean active;
  /**
   * Units drawn on the map and given health bars in renderScreen.
   */
  public Vector particles;
  // Path cells as short[]{x, y}.
  public Vector path;
  public byte currentPlayer;
  public byte[] cellFlags;
  public Vector _effects;
  public boolean sideBarVisible;
  public boolean animating;
  /**
   * Selects the view in renderScreen: 0 prompt, 2 render, 3 caption, 4 loading bar, 20 dialog.
   */
  public byte phase;
  public int promptMode;
  public boolean autoPlay;
  public int introTicks;
  public int animFrame;
  public boolean busy;
  public Unit focusActor;
  public Sprite hudIcons;
  public Sprite hudIcons2;
  public int shakeX;
  public Sprite alphaSprite;

  // Fade in / Fade out
  public int fadeTicks;
  public boolean fadingIn;
  public boolean clipping;

  public Sprite SUPPORT_ICON;
  public int loadStep;
  public int clipInset;
  /**
   * The caption scroller reuses healthBonus as the line height, attackBonus as the y of the first
   * visible line, defenseBonus as the number of lines that fit, and total as the lower y limit.
   * dragDeltaX is the upper limit, and dragging means the caption is closing.
   */
  public int healthBonus;
  public int attackBonus;
  public int defenseBonus;
  public int firstLine;
  public Bitmap dialogIcon;
  public String captionLines[];
  public boolean dragging;
  public byte startTick;
  public int dragStartX;
  public int dragStartY;
  public int dragDeltaX;
  public int cellSize;
  public int cellSpan, cellHalf;
  public int currentLevelId;
  public int endPhase;
  public boolean jitter;
  private boolean topBanner;
  private boolean cellOccupied;
  private int battleRound;
  private String cellName;
  private int cellType;
  private int cellDepth;
  private byte cellKind;
  private byte cellFrame;
  private Bitmap cellSprite;
  private boolean canSelect;
  private Bitmap bannerIcon;
  public Bitmap enemyImage;
  private int animLength;
  private byte animPhase;
  public int total;
  public int level;
  private int barHeight;
  public boolean dirty;
  private Sprite cursorSprite2;
  private boolean ignoreKeys;
  private int infoY;
  public static String dayNames[];
  /**
   * Check values; each method compares one of them with an entry of CheckTable.values before it
   * runs.
   */
  public static int checkKey0 = 19347;
  public static int checkKey1 = 31171;
  public static int noSkip = 28308;
  public static int checkKey3 = 34299;
  public static int noSkip2 = 34340;
  public static int checkKey5 = 55137;
  public static int noSkip3 = 9629;
  public static int noSkip4 = 1977;

  /**
   * Moves the cursor to cell (x, y) and places its sprite at x*24, y*24, so cell (3, 2) lands at
   * pixel (72, 48); focusActor then becomes whatever findUnitAt returns for that cell.
   */
  private void selectTile(int x, int y) {
    if(noSkip!=CheckTable.values[2]) return;
    cursorX=x;
    cursorY=y;
    cursorSprite.setPosition(x*PIXELS_PER_GRID,y*PIXELS_PER_GRID);
    focusActor = findUnitAt(cursorX, cursorY, (byte) 0, (byte) -1);
  }


  /**
   * Draws only the cells in view, working out the first and last column and row from the camera
   * and viewport size.
   */
  private void paintMap(Graphics g) {
    if(checkKey3!=CheckTable.values[3]) return;
    int frame;

    int firstCol, firstRow, lastCol, lastRow, startX, y;

    // With cameraX = -50 and width 176, columns 2 to 9 are drawn, and startX = -50 % 24 = -2 puts
    // column 2 at 2*24 - 50 = -2.
    firstCol=-cameraX/PIXELS_PER_GRID;
    // Rows are clamped to 0 and tileHeight-1; columns are not clamped.
    if ((firstRow=-cameraY/PIXELS_PER_GRID)<0) firstRow=0;
    lastCol=(width-cameraX-1)/PIXELS_PER_GRID;
    if((lastRow=(height-cameraY-1)/PIXELS_PER_GRID)>=tileHeight) lastRow=tileHeight-1;

    if(cameraX<0) startX=cameraX%PIXELS_PER_GRID; else startX=cameraX;
    if(cameraY<0) y=cameraY%PIXELS_PER_GRID; else y=cameraY;

    frame=0;
    // Alternate highlight frames are 2 apart, so altFrame shifts every highlight frame by 2.
    if(altFrame) frame=2;

    byte tile=0;

    try {
      for (int row=firstRow; row <= lastRow; row++) {
        int x = startX;
        for (int col = firstCol;col<=lastCol;col++) {
          // Tile 95, for example, first gets base image 31 (mode 6) or 35, then image 85 drawn on
          // top.
          if ((tile=tileLayout[col][row])>89) {
            if(mode==6)
              tileImages[tileSet][31].draw(g, x, y);
            else
              tileImages[tileSet][35].draw(g, x, y);
            tileImages[tileSet][tile-10].draw(g, x, y);
          } else {
            tileImages[tileSet][tile].draw(g, x, y);
          }

          moving = true;
          if(moving&&tileFlags[col][row]>0) {
            // With an inset, the highlight is clipped to the cell shrunk by clipInset on every
            // side and drawn without the animFrame offset. If the shrunk top lies below the view,
            // the clip is emptied instead.
            if(clipInset!=0) {
              int top;
              if((top=y+clipInset)>=height) {
                g.setClip(0,0,0,0);
              } else {
                g.clipRect(x+clipInset, top, PIXELS_PER_GRID - (clipInset << 1), PIXELS_PER_GRID - (clipInset << 1));
              }
              alphaSprite.draw(g, frame,x,y, 0);

            } else {
              alphaSprite.draw(g, animFrame+frame,x,y, 0);
            }

            // The clip is reset to the full view so that the next cell and later drawing are not
            // cut.
            if(clipInset!=0) {
              g.setClip(0,0,width,height);
            }
          }

          x+=PIXELS_PER_GRID;
        }
        y+=PIXELS_PER_GRID;
      }
      return;
    } catch (Exception e) {
      System.out.println(""+tile+"==错误块");
      System.out.println(""+tileLayout.length+"==宽");
      System.out.println(""+tileLayout[0].length+"==高");
      return;
    }
  }

  /**
   * Clears the screen to black and centres string 28 in white, both across and down.
   */
  private void paintMessage(Graphics g) {
    if(noSkip!=CheckTable.values[2]) return;
    g.setFont(Screen.largeFont);
    g.setColor(0);
    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

    g.setColor(0xFFFFFF);
    Screen.drawText(g,GameState.getString(28),SCREEN_WIDTH/2,(SCREEN_HEIGHT-Screen.largeFont.getHeight())/2,Graphics.HCENTER|Graphics.TOP);
  }



  /**
   * Mixes colours a and b channel by channel in the ratio n/max, e.g. a = 0, b = 0xDFE0CA, n = 8,
   * max = 16 gives 0x6F7065. n = 0 and n = max return the ends unchanged.
   */
  public static int blendColor(int a, int b, int n, int max) {
    if(noSkip!=CheckTable.values[2]) return 0;
    if (n==0) return a;
    if (n==max) return b;
    int r = a & 0xff0000;
    int g = a & 0x00ff00;
    int bb = a & 0x0000ff;
    // Each channel is masked after scaling so that its fraction bits do not spill into the next
    // channel below.
    r += ((b &0xff0000)-r)*n/max & 0xff0000;
    g += ((b &0x00ff00)-g)*n/max & 0x00ff00;
    bb+= ((b &0xff)-bb)*n/max;
    return r | g| bb;
  }


  /**
   * Scales each channel by part/whole, e.g. 0xDFE0CA with 6/12 gives 0x6F7065; the masks keep each
   * channel's result inside its own byte.
   */
  private static int dimColor(int color, int part, int whole) {
    if(noSkip2!=CheckTable.values[4]) return 0;
    return ((color & 0xff0000) * part / whole) & 0xff0000|
           ((color & 0xff00) * part / whole) & 0xff00|
           (color & 0xff) * part / whole;
  }

  /**
   * Loads caption string 127+level into the scroller, remembers the current phase for advanceText
   * to restore, then enters phase 3 and calls Screen.setState(1, 0).
   */
  private void startText(int level, int easterEgg, int overrideBannerPos) throws Exception {
    if(noSkip3!=CheckTable.values[6]) return;
    dragStartX=easterEgg;
    dragStartY=overrideBannerPos;

    // Mode 3 is folded into 1 for both values; paintText gives a closing fade only to dragStartY
    // == 2.
    if (dragStartX == 3) {
      dragStartX = 1;
    }
    if (dragStartY == 3) {
      dragStartY = 1;
    }
    if (dragStartY == 2) {
      dragStartY = 2;
    }
    startTick = phase;
    healthBonus = Screen.lineHeight;
    dragDeltaX = 0;
    // 16 matches the max that paintText passes to blendColor, so a caption closed right away shows
    // at full brightness.
    introTicks=16;
    String bannerStr=GameState.getString(127+level);
    // With SCREEN_HEIGHT 208 and a line height of 16, 13 lines fit and the first line starts at y
    // = 192, one line above the bottom.
    defenseBonus = SCREEN_HEIGHT/healthBonus;
    attackBonus = SCREEN_HEIGHT - healthBonus;
    captionLines = GameState.wrapText(bannerStr, SCREEN_WIDTH, Screen.smallFont, false);
    total = attackBonus;
    firstLine=0;
    dragging = false;
    // Cleared so that a key still held from before cannot close the new caption at once.
    GameState.keys.clear();
    phase=3;
    Screen.setState(1,0);
  }



  /**
   * Like startText, but with the given text, both modes set to 3 and no Screen.setState call.
   */
  private void startTextLines(String lines) {
    if(checkKey0!=CheckTable.values[0]) return;
    startTick=phase;
    captionLines = GameState.wrapText(lines, SCREEN_WIDTH, Screen.smallFont, false);
    introTicks=16;
    dragging=false;
    dragStartX=3;
    dragStartY=3;
    dragDeltaX=0;
    healthBonus=Screen.lineHeight;
    defenseBonus=SCREEN_HEIGHT / healthBonus;
    attackBonus=SCREEN_HEIGHT - healthBonus;
    firstLine=0;
    GameState.keys.clear();
    phase=3;
  }

  /**
   * Called once per tick; each call moves the text up one pixel until the caption closes, and the
   * call after closing hands control back.
   */
  private void advanceText() {
    if(noSkip!=CheckTable.values[2]) return;
    if(!dragging) {
      // Once the first line has risen past dragDeltaX, it jumps down by one line and firstLine
      // advances. With a line height of 16 the y runs 192 down to -1 and then resets to 16, so the
      // scroll looks continuous.
      if(--attackBonus < dragDeltaX) {
        attackBonus = dragDeltaX + healthBonus;
        firstLine++;
      }
      // Closes when key 16 or attackKey is pressed, or when every line has scrolled off;
      // introTicks restarts at 0 only if text or an icon is still showing.
      if(GameState.keys.isPressed(16)||firstLine>=captionLines.length||GameState.keys.isPressed(attackKey)) {
        dragging=true;
        if(dialogIcon!=null||firstLine<captionLines.length) introTicks=0;
      }
    } else {
      // On the tick after closing, restores the saved phase and drops the caption.
      phase = startTick;
      dialogIcon = null;
      captionLines = null;
    }
  }

  /**
   * Draws the visible caption lines from y = attackBonus downward, one line height apart, stopping
   * at total or when the lines run out.
   */
  private void paintText(Graphics g) {
    if(checkKey0!=CheckTable.values[0]) return;
    int count;

    g.setFont(Screen.smallFont);
    g.setColor(0);
    g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);

    count=introTicks;
    // In closing mode 2, the fade amount is held back by 24 ticks and floored at 0.
    if(dragging&&dragStartY==2) {
      count-=PIXELS_PER_GRID;
      if(count<0) count=0;
    }

    int y, i=attackBonus,c2;

    for(y=firstLine;y<firstLine+defenseBonus&&y<captionLines.length&&i<total;y++,i+=healthBonus) {
      c2=healthBonus;
      // A line cut by the top or bottom edge of the band is dimmed in proportion to how much of it
      // is visible, e.g. 8 of 16 pixels gives half brightness.
      if(i<dragDeltaX+healthBonus) {
        c2=i-dragDeltaX;
      } else
      if(i+healthBonus>total) {
        c2=total-i;
      }
      if(c2<healthBonus)
        c2=dimColor(0xDFE0CA,c2,healthBonus);
      else
        c2=0xDFE0CA;

      // While closing, the colour is blended from black by count/16.
      if(dragging) {
        c2=blendColor(0,c2,count,16);
      }
      g.setColor(c2);
      Screen.drawText(g,captionLines[y],textX,i+3,Graphics.HCENTER|Graphics.TOP);
    }

    if(!dragging) drawPanel(g,attackKey,2,SCREEN_HEIGHT);

  }

  /**
   * In prompt mode 1, draws bannerIcon over the whole screen and, once loadStep is nonzero, a
   * bordered prompt near the bottom.
   */
  private void drawPrompt(Graphics g) {
    if(noSkip4!=CheckTable.values[7]) return;
    switch(promptMode) {
      case 1:
        bannerIcon.draw(g,0,0);
        if(loadStep!=0) {
          g.setFont(Screen.largeFont);
          Screen.drawBorderedText(g,"按任意键",SCREEN_WIDTH/2,SCREEN_HEIGHT-22,0xA6E5FF,0x3368EE,18);
        }
        break;
      default:
        break;
    }
  }


  public final void renderScreen(Graphics g) {
    if(checkKey5!=CheckTable.values[5]) return;

    // Loading view: string 28 above the centre line and a progress bar below it, with loadStep
    // read as a percent.
    if(phase==4) {
      g.setColor(0xffffff);
      g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
      g.setFont(Screen.largeFont);
      g.setColor(0);
      g.drawString(GameState.getString(28),SCREEN_WIDTH/2,SCREEN_HEIGHT/2-1,Graphics.HCENTER|Graphics.BOTTOM);

      int barH;
      // The bar is SCREEN_HEIGHT/18 tall but never under 12; with width 176 and loadStep 50, the
      // fill is 50*170/100 = 85 pixels.
      if ((barH=SCREEN_HEIGHT/18)<12) barH=12;
      int barY=SCREEN_HEIGHT/2+1;
      g.setColor(0xCECECE);
      MenuItem.fillBox(g,1,barY, SCREEN_WIDTH-2,barH);
      g.setColor(0x242A45);
      MenuItem.fillBox(g,2,barY+2,loadStep*(SCREEN_WIDTH-6)/100,barH-4);
      return;
    }
    if(phase==2) {
      render(g);
      return;
    }
    if(phase==3) {
      paintText(g);
      return;
    }
    if (phase==20) {
      paintDialog(g);
      return;
    }
    if(busy) {
      paintMessage(g);
      return;
    }
    // autoPlay draws fog until introTicks reaches animLength; after that, states 10 and 11 show
    // black and the others show the message.
    if(autoPlay) {
      if(introTicks>=animLength) {
        if (state!=11&&state!=10) {
          paintMessage(g);
          return;
        }
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        return;
      }
      drawFog(g,animPhase,introTicks);
      return;
    }
    if (phase==0) {
      drawPrompt(g);
    } else
    if (state==14) {
      g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
      g.setColor(0);
      g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    } else
    if(state!=10&&state!=20||endPhase<1) {
      if (state==11&&!autoPlay) {
        String s=GameState.getString(29);
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        g.setFont(Screen.largeFont);
        g.setColor(0);
        g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        // String 29 is shown only while fadeLevel is 0.
        if(this.fadeLevel==0) {
          g.setColor(0xffffff);
          int messageY=textY-Screen.largeFont.getHeight()/2;
          Screen.drawText(g,s,textX,messageY,Graphics.HCENTER|Graphics.TOP);
        }
      } else {
        g.setClip(0,0,width,height);

        // Clears the viewport first when the map is smaller than it, so the area outside the map
        // is black.
        if(pixelWidth<width||pixelHeight<height) {
          g.setColor(0);
          g.fillRect(0,0,width,height);
        }

        // Offsets the map by Screen.random()%10 and %4 and undoes the translation afterwards, so
        // only the tiles shake.
        if(jitter) {
          int shakeDx=Screen.random()%10;
          int shakeDy=Screen.random()%4;
          g.translate(shakeDx,shakeDy);
          paintMap(g);
          g.translate(-shakeDx,-shakeDy);
        } else {
          paintMap(g);
        }

        int h=particles.size();
        for(int i=0;i<h;i++) {
          Unit unit;
          unit=(Unit)particles.elementAt(i);
          // Units in state 3 are skipped, and selectedUnit is drawn later so it sits on top of the
          // rest.
          if(unit.state!=3&&unit!=selectedUnit) unit.draw(g,cameraX,cameraY);
        }
        // Health bars get a second pass so that they are drawn over all units.
        h=particles.size();
        for(int i=0;i<h;i++) {
          ((Unit)particles.elementAt(i)).drawHealth(g,cameraX,cameraY);
        }
        if(path != null) {
          g.setColor(0xE10052);
          // Each path cell gets a bar of thickness cellSpan, centred on the cell, toward each
          // neighbour. gap puts the bar flush against the far edge: with cellSpan 8, len is 14 and
          // the bar toward a right neighbour covers pixels 10 to 24 of the cell.
          int len=12+cellSpan/4;
          int gap=PIXELS_PER_GRID-len;
          h=path.size();
          for(int i=0;i<h;i++) {
            int x2,y2,xm,ym;
            short[] r=(short[])path.elementAt(i);
            x2 = r[0] * PIXELS_PER_GRID + cameraX;
            y2 = r[1] * PIXELS_PER_GRID + cameraY;
            xm=x2+12;
            ym=y2+12;
            // segment towards the previous point
            if (i!=0) {
              short[] old=(short[])path.elementAt(i-1);
              // Neighbours count only when one coordinate differs by exactly 1; any other step
              // draws no bar.
              if (old[0] == r[0]+1) {
                g.fillRect(x2+gap,ym-cellHalf,len,cellSpan);
              } else if (old[0] == r[0]-1) {
                g.fillRect(x2,ym-cellHalf,len,cellSpan);
              } else
              if (old[1] == r[1]+1) {
                g.fillRect(xm-cellHalf, y2+gap, cellSpan, len);
              } else if (old[1] == r[1]-1) {
                g.fillRect(xm-cellHalf, y2, cellSpan, len);
              }
            }

            // The last cell gets the arrow icon in place of an outgoing bar.
            if (i==h-1) {
              g.setClip(0,0,width,height);
              arrowIconSprite.draw(g,xm,ym,Graphics.HCENTER|Graphics.VCENTER);
            } else {
              // segment towards the next point
              short[] c=(short[])path.elementAt(i+1);
              if (c[0] == r[0]+1) {
                g.fillRect(x2+gap, ym-cellHalf, len, cellSpan);
              } else if (c[0] == r[0]-1) {
                g.fillRect(x2,ym-cellHalf,len,cellSpan);
              } else if (c[1] == r[1]+1) {
                g.fillRect(xm-cellHalf, y2+gap, cellSpan, len);
              } else if (c[1] == r[1]-1) {
                g.fillRect(xm-cellHalf, y2, cellSpan, len);
              }
            }
          }
        }

        if (this.selectedUnit!=null) {
          this.selectedUnit.draw( g, cameraX, cameraY);
          this.selectedUnit.drawHealth(g,cameraX,cameraY);
        }

        // Frame 0 of cursorSprite2 bobs 2 pixels on odd animFrame values.
        if (ignoreKeys) {
          cursorSprite2.draw( g, 0, cameraX+12, cameraY+12 + animFrame % 2 * 2, Graphics.VCENTER | Graphics.HCENTER );
        }

        if (active) {
          cursorSprite.draw( g, cameraX+12, cameraY+12, Graphics.VCENTER | Graphics.HCENTER );

          // The same bobbing marker also appears on levels 41, 45, 52 and 59 while mode is 0 and
          // canSelect is false.
          if(!canSelect&&mode==0&&(currentLevelId==41||currentLevelId==45||currentLevelId==52||currentLevelId==59)) {
            cursorSprite2.draw(g, 0,cameraX+12, cameraY+12 + animFrame % 2 * 2, Graphics.VCENTER | Graphics.HCENTER );
          }
        }
        h=_effects.size();
        for(int i=0;i<h;i++) {
          Sprite li;
          (li=(Sprite)_effects.elementAt(i)).draw(g, cameraX,cameraY+li.offsetY);
        }

        // Tile Info
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);

        int half=flashState-PIXELS_PER_GRID>>1;
        g.setFont(Screen.largeFont);

        // The terrain panel sits at x = 10 when topBanner is set and at SCREEN_WIDTH-10 otherwise,
        // then moves left by 2*shakeX.
        int bannerBoxW=20+Screen._interLetter;
        int stackX;
        if(topBanner) {
          stackX=10;
        } else {
          stackX=SCREEN_WIDTH-10;
        }
        int panelX=stackX-shakeX*2;

        if(active) {
          MenuItem.drawFramedPanel(g,panelX,SCREEN_HEIGHT-flashState,bannerBoxW+1,flashState,12,0x0216AC,0x0216AC,shakeX,flashState);

          int nameX=panelX+2;
          int nameY=SCREEN_HEIGHT-(flashState+Screen.largeFont.getHeight()>>1);
          g.setColor(0xFF0000);
          Screen.drawText(g,levelNames[terrainAt(cursorX,cursorY)],nameX,nameY,21);

          // terrainAt picks the same index for the name above and this value.
          String defString="."+animTable[terrainAt(cursorX,cursorY)];

          int defX=nameX+(bannerBoxW-2);
          int defY=nameY+(Screen.largeFont.getHeight()>>1);

          Screen.drawColoredText(g,defString,defX,defY,0,Graphics.RIGHT|Graphics.VCENTER);

          if(half==0){
            g.setColor(0);
            g.drawRect(defX,defY,PIXELS_PER_GRID,PIXELS_PER_GRID);
          }
          g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        }

        int H=Screen.lineHeight+4+Screen.lineSpacing((byte) 1);
        int infoW=Screen._interLetter*2+flashState;
        // Reduces to -3*battleRound, so at round 2 the unit panel starts at x = -6.
        int W=10-(battleRound*3+10);

        if(active&&cellOccupied) {

          MenuItem.drawFramedPanel(g,W,infoY,infoW,H,3,0, 0, 0, 0);

          g.setFont(Screen.largeFont);
          g.setColor(0x00ff00);
          // cellKind 0 uses cellSprite as the portrait; any other kind uses enemyImage.
          if(cellKind==0) {
            cellSprite.draw(g,W+2,infoY+(H>>1),18);
          } else {
            enemyImage.draw(g,W+2,infoY+(H>>1),6);
          }
          Screen.drawBorderedText(g,cellName,W+28,infoY+2,0xFF6E02, 0xFFFF00, 21);

          // The day name is added only when cellName does not already end with it.
          if(!cellName.endsWith(dayNames[cellType])) {
            Screen.drawBorderedText(g,dayNames[cellType],W+infoW-2,infoY+2,0xFF6E02, 0xFFFF00, 25);
          }
          hudIcons.draw(g,2,W+34,infoY+H,Graphics.RIGHT|Graphics.BOTTOM);
          Screen.drawColoredText(g,cellDepth+"",W+44,infoY+H-2,0,Graphics.BOTTOM|Graphics.RIGHT);

          hudIcons2.draw(g,0,W+infoW-27,infoY+H,Graphics.RIGHT|Graphics.BOTTOM);

          Screen.drawColoredText(g,cellFrame+"",W+infoW-3,infoY+H-2,0,Graphics.BOTTOM|Graphics.RIGHT);
          g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        }

        // While state is 6, stat bars are drawn for the two combatants, the selected unit at the
        // top and the actor below; they are skipped once the actor's state is 4.
        if (state==6&&actors[actorIndex].state!=4) {
          int topY=0;
          drawStats(g, selectedUnit, actors[actorIndex],topY,0);
          int bottomY=height - border.height - cellSize + 2;
          drawStats(g, actors[actorIndex], selectedUnit,bottomY,1);
        }
        // Letterbox bars barHeight tall at the top and bottom; a skip prompt appears on level 1
        // until dirty is set.
        if (state==21) {
          g.setColor(0);
          g.fillRect(0,0,SCREEN_WIDTH,barHeight);
          g.fillRect(0,SCREEN_HEIGHT-barHeight,SCREEN_WIDTH,barHeight);
          if(level==1&&!dirty){
            Screen.drawBorderedText(g,"按0键跳过",originY,SCREEN_HEIGHT-35,0xFF6E02, 0xFFFF00, 18);
          }
        }
      }
    } else {
      paintMessage(g);
    }

    if (isActive()) {
      if(sideBarVisible) {
        drawPanel(g,SideBar,1,height);
      }

      if(animating) {
        drawPanel(g,attackKey,0,height);
      }
      // The phase-1 panel shows when the current player's flag is 0 or state is 0, and never while
      // state is 11.
      if(phase==1&&(cellFlags[currentPlayer]==0||state==0)&&state!=11) drawPanel(g,attackKey,3,height);
    }

    // The fog overlay runs while either fade flag is set, driven by fadeTicks.
    if(fadingIn||clipping) {
      drawFog(g,1,fadeTicks);
    }
  }


  /**
   * Draws three nested rectangles: a dark 1-pixel rim, a light ring 2 pixels wide, then a dark
   * fill from 3 pixels inside.
   */
  public static void drawFrame(Graphics g, int x, int y,int w,int h) {
    if(checkKey1!=CheckTable.values[1]) return;

    g.setColor(0x424963);
    g.fillRect(x,y,w,h);
    g.setColor(0xF5E7B5);
    g.fillRect(x+1,y+1, w-2, h-2);
    g.setColor(0x424963);
    g.fillRect(x+3, y+3, w-6, h-6);
  }

  /**
   * Fills a bar cellSize-2 tall, coloured by unit.side, with a 2-pixel black line below it. It
   * then lays out three columns of icon and value: damage against target, defence, and level.
   */
  private void drawStats(Graphics g, Unit unit, Unit target, int offsetY,int mode) {
    if(noSkip4!=CheckTable.values[7]) return;

    int k=cellSize-2;

    g.setColor(unit.side==0?0x780311:0x02155C);
    g.fillRect(0,offsetY,width,k);
    g.setColor(0);
    g.fillRect(0,k+offsetY,width,2);

    int leftIconX=10;
    int iconY=k/2+offsetY;

    for(int i=0; i<3; i++) {
      hudIcons.draw(g,i,leftIconX+1,iconY,Graphics.LEFT|Graphics.VCENTER);

      int textStart=leftIconX+(hudIcons.width+2);
      int rowY=offsetY+1;
      int columnWidth;

      // Column widths are fixed for screens up to 120 and up to 132 pixels and scale from a
      // 176-pixel base beyond that, e.g. width 240 gives a first column of 61*240/176 = 83.
      if (i==0) {
        if(SCREEN_WIDTH<=120) {
          columnWidth=54;
        } else if(SCREEN_WIDTH<=132){
          columnWidth=56;
        } else {
          columnWidth=61*width/176;
        }
      } else if (i==1) {
        if(SCREEN_WIDTH<=120) {
          columnWidth=25;
        } else if(SCREEN_WIDTH<=132){
          columnWidth=28;
        } else {
          columnWidth=47*width/176;
        }
      } else {
        columnWidth=width-20-textStart;
      }

      int innerHeight=k-2;
      int textLeft=textStart+1;
      if(i==0||SCREEN_WIDTH>132) textLeft+=4;

      int power=0;
      String statStr;

      if (i==0) {
        // "0-0" when the attacker cannot reach this unit's square.
        if (mode!=0 && !target.canAttackAt( unit.tileX, unit.tileY )) {
          statStr = "0-0";
        } else {
          int mod;
          // The modifier shifts both ends of the range, e.g. damage 3 to 5 with modifier 2 reads
          // "5-7".
          power = mod = unit.attackModifier( target );
          statStr = (unit.minDamage+mod) + "-" + (unit.maxDamage+mod);
        }
      } else if (i==1) {
        int def = unit.getDefense();
        statStr = "" + (unit.armor+def);
      } else {
        statStr = "" + unit.level;
      }

      Screen.drawPlainText(g,statStr, textLeft,rowY+2,1);

      // Only the damage column sets power, and its sign picks SUPPORT_ICON frame 0 or 1.
      if (power>0) {
        SUPPORT_ICON.draw(g,0, SCREEN_WIDTH>>-9, rowY+animFrame+innerHeight/2, Graphics.LEFT | Graphics.VCENTER);
      } else if (power<0) {
        SUPPORT_ICON.draw(g,1, SCREEN_WIDTH>>-9, rowY+animFrame+innerHeight/2, Graphics.LEFT | Graphics.VCENTER);
      }

      // The next column starts right after this column's text area.
      leftIconX=textStart+columnWidth;
    }
  }

  // Draws frame startDir of the border sprite; type 2048 places it at the right screen edge.
  public final void drawPanel(Graphics g, int type, int startDir, int _r) {
    if(checkKey3!=CheckTable.values[3]) return;
    int posX=0;
    int borderSize=0;

    // Type 1024 uses 36 as the last argument to border.draw, type 2048 uses 40, and any other type
    // draws at x = 0 with 0.
    if (type==1024) {
      borderSize=36;
    } else if (type==2048) {
      posX=SCREEN_WIDTH;
      borderSize=40;
    }
    this.border.draw(g, startDir,posX,_r, borderSize);
  }
}
