/*
 * Runs and draws one side of a two-unit battle scene: this unit's body plays an attack, an effect
 * plays on the other half of the screen, the opponent reacts, a damage label appears, and clouds
 * scroll over a ground strip. The constructor picks sprites and three linked tables (rects, parts,
 * anims) for the body and the effect by unit type. When both fighters share a type it reuses the
 * rival's data, and it places the body and the effect on opposite halves according to side.
 * start() arms a state machine that update() moves once per call: a wait, the attack animation, a
 * second wait, the opponent's damage label, then a final hold that sets finished. draw() paints
 * from the counters that update() leaves, and every method but the constructor first checks a
 * static key against CheckTable.keys and does nothing on a mismatch.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The tables are linked by index. The first value of each part entry picks a rect, and the second
 * value of each anim entry picks a part group. pose picks one anim list, and frame, effectFrame or
 * shakeFrame picks an entry in that list. For the literal tables every index stays in range. For
 * example, type 4's parts use rect indices 0 to 12 of its 13 rects, and its anims use part groups
 * 0 to 11 of its 12.
 */
public final class Fighter
{
    /**
     * Drawn at effectPos, on the opposite half from this fighter's body. When both sides have the
     * same type, side 1 holds the same sprite object as its rival.
     */
    private Sprite effectSprite;
    /**
     * Drawn at bodyPos with pose and frame. Like the effect sprite, it is shared with a rival of
     * the same type.
     */
    private Sprite bodySprite;
    /**
     * Only the side-0 fighter creates the cloud and ground sprites. Side 1 copies its rival's
     * references, so both sides draw the same images.
     */
    private Sprite cloudSprite;
    private Sprite groundSprite;
    /**
     * Four cloud x positions. Each moves one pixel per update and wraps to 0 once past
     * screenWidth. They start spread out, for example 0, 100, 140 and 180 on a 240-wide screen.
     */
    private int scrollX1;
    private int scrollX2;
    private int scrollX3;
    private int scrollX4;
    /**
     * Starts at -1 and is set to 0 at the end of the constructor. It advances only in state 2 and
     * is reset to 0 when the attack list runs out.
     */
    public byte frame;//攻击帧计数
    private byte shakeFrames[];//震动摇晃
    /**
     * Stays -1 until the type's start frame is passed in state 2. After the last effect entry,
     * update parks it at -127, where the hold guard no longer touches it.
     */
    private byte effectFrame;//攻击效果动画帧计数
    /**
     * Used as the frame of the opponent's hit pose in draw, so the opponent's reaction follows it
     * and not the opponent's own frame.
     */
    private byte shakeFrame;//当前摇晃值
    /**
     * The byte index is only reset in state 4, so each attack starts its cycle from entry 0.
     */
    private byte shakeIndex;//摇晃计数
    /**
     * Loaded in state 1 as the pose-0 first-entry value times the current pose's list length. It
     * then drops by one on each state-2 tick until it reaches 0.
     */
    private byte bodyCountdown;//攻击动画计数器
    /**
     * Loaded the same way from the single effect list. It only drains on ticks where effectFrame
     * is at least 0.
     */
    private byte effectCountdown;//效果动画计数器
    /**
     * Side 0 ends the constructor with pose 2 and side 1 keeps pose 0. draw derives the opponent's
     * hit pose from this value.
     */
    public byte pose;//动作组
    private short bodyParts[][][];//身体部件
    private short bodyRects[][];//身体矩形
    private short bodyAnims[][][];//身体动作组
    private short effectParts[][][];//效果部件
    private short effectAnims[][][];//效果动作组
    private short effectRects[][];//效果矩形
    /**
     * Only used as the frame of type 0's second body draw. The code here sets it to -1 in the
     * constructor and on entering state 3.
     */
    private byte extraFrame;//额外动作帧
    public Battle battle;//战斗对象
    public Unit fighterData;//武将数据
    public byte typeId;//兵种编号
    public boolean damageShown;//是否已显示伤害
    /**
     * start() sets attacking to true. finished is set when the state-4 hold ends, which lets a
     * caller see that this fighter's attack sequence is over.
     */
    public boolean attacking;
    public boolean finished;
    /**
     * Public and assigned by the constructor only for side 1; side 0 gets null there. draw and
     * state 3 of update dereference it, so a side-0 fighter needs it set before either runs.
     */
    public Fighter opponent;//对手
    /**
     * The byte cast keeps only the low eight bits of the unit's health, so values are expected to
     * fit in -128 to 127.
     */
    public byte baseHealth;//基准血量
    /**
     * Starts equal to baseHealth and is pulled down toward currentHealth by update once
     * damageShown is set.
     */
    private byte displayedHealth;//显示血量
    /**
     * Public and only read in this class: by showDamage to build the label and by update's drain.
     */
    public byte currentHealth;//当前血量
    /**
     * 0 when the constructor got no rival, 1 otherwise. It decides who builds the scenery, which
     * half holds the body, the pose and, for type 8, the effect pose.
     */
    public byte side;//阵营(0:甲方,1:乙方)
    /**
     * Screen position of the effect's anchor, on the half opposite the body. draw adds its own x
     * and y offset to it.
     */
    private int effectPos[];//效果位置
    /**
     * Screen position of this fighter's body anchor. The opponent's copy is where draw paints the
     * hit reaction and where showDamage places the label.
     */
    private int bodyPos[];//身体位置
    /**
     * 0 is idle (the default), 1 waits after start, 2 plays the attack, 3 waits before the damage
     * label, and 4 holds before finishing. update handles 1 to 4, and any other value only scrolls
     * clouds and drains health.
     */
    public int state;
    /**
     * Snapshot of battle.stateTime taken on each state change. The waits compare battle.stateTime
     * minus this value against 200 or 800.
     */
    public long stateTime;
    /**
     * Only used to vibrate during shake when Screen.toggles[1] is set.
     */
    public Display display;
    /**
     * Built only for types above 4. The constructor copies its six tables into the fields unless
     * they come from a rival of the same type.
     */
    public LevelData spriteData;//贴图数据
    /**
     * Compared with CheckTable.keys[18] at the top of shake, showDamage, drawBackground and draw.
     * On a mismatch those methods return at once without changing anything.
     */
    public static int checkKeyA = 1049;
    /**
     * Compared with CheckTable.keys[19] at the top of update and start, which otherwise return
     * without moving any state.
     */
    public static int checkKeyB = 10688;

    /**
     * rival is null for the first fighter, which becomes side 0. For the second it must be the
     * already built side-0 fighter, since side 1 copies its ground and cloud sprites and, when the
     * types match, its body and effect data. Exceptions from sprite or level loading pass straight
     * to the caller and leave no fighter.
     */
    public Fighter(Battle battle, Unit unit, Fighter rival, Display display)
        throws Exception
    {
        // The counters start at -1 here and frame and shakeFrame are set to 0 again at the end, so
        // any reading before construction finishes sees no valid entry.
        frame = -1;
        shakeFrames = new byte[]
        {
            0, 0, 1, 1
        };
        effectFrame = -1;
        shakeFrame = -1;
        shakeIndex = 0;
        extraFrame = -1;
        attacking = false;
        this.battle = battle;
        fighterData = unit;
        // The type drives everything that follows: the sprite names, whether tables come from
        // level data, the table literals, the update thresholds and the draw special cases.
        typeId = fighterData.type;
        // Types 5 and up get their tables from level data built from the unit. Types 0 to 4 have
        // literal tables in the switch below.
        if(typeId > 4)
            spriteData = new LevelData(fighterData);
        opponent = rival;
        // Both values start equal, so the drain in update only moves once currentHealth falls
        // below this starting value.
        baseHealth = (byte)fighterData.health;
        displayedHealth = baseHealth;
        scrollX1 = 0;
        // These offsets spread the four clouds across the width: a quarter step apart for the
        // first and last, and 20 pixels either side of the middle for the other two.
        scrollX2 = (battle.screenWidth >> 1) - 20;
        scrollX3 = (battle.screenWidth >> 1) + 20;
        scrollX4 = (battle.screenWidth >> 2) * 3;
        this.display = display;
        // Side depends only on whether a rival was given, not on the unit, so construction order
        // decides the sides.
        if(rival == null)
            side = 0;
        else
            side = 1;
        // Reusing the rival's data avoids loading the same images twice. Both fighters then hold
        // the same array and sprite objects, so a change to one table affects both sides.
        if(side == 1 && typeId == rival.typeId)
        {
            bodySprite = rival.bodySprite;
            effectSprite = rival.effectSprite;
            bodyParts = rival.bodyParts;
            bodyRects = rival.bodyRects;
            bodyAnims = rival.bodyAnims;
            effectParts = rival.effectParts;
            effectAnims = rival.effectAnims;
            effectRects = rival.effectRects;
        } else
        {
            // For a side-1 fighter of a new type, or any side-0 fighter, types above 4 copy all
            // six tables from the level data first. The switch then adds only their two sprites.
            if(typeId > 4)
            {
                bodyParts = spriteData.bodyParts;
                bodyAnims = spriteData.bodyAnims;
                bodyRects = spriteData.bodyRects;
                effectParts = spriteData.effectParts;
                effectAnims = spriteData.effectAnims;
                effectRects = spriteData.effectRects;
            }
            // Types 5 to 13 only choose sprite names here, while types 0 to 4 also fill all six
            // tables. Any other type falls to default and leaves both sprites null, so the type
            // must be 0 to 13 for draw to have sprites to paint.
            switch(typeId)
            {
            default:
                break;

            case 13: // 主角
                bodySprite = new Sprite("zhujiao", (byte)1, true);
                effectSprite = new Sprite("xiaoguo6", (byte)1, true);
                break;

            case 12: // Boss
                bodySprite = new Sprite("boss", (byte)1, true);
                effectSprite = new Sprite("xiaoguo1", (byte)1, true);
                break;

            case 11: // 骷髅骑士
                bodySprite = new Sprite("kulouqishi", (byte)1, true);
                effectSprite = new Sprite("xiaoguo4", (byte)1, true);
                break;

            case 10: // 弩箭手
                bodySprite = new Sprite("nujianshou", (byte)1, true);
                effectSprite = new Sprite("xiaoguo5", (byte)1, true);
                break;

            case 9:
                bodySprite = new Sprite("yigui", (byte)1, true);
                effectSprite = new Sprite("xiaoguo4", (byte)1, true);
                break;

            case 8: // 强盗
                bodySprite = new Sprite("qiangdao", (byte)1, true);
                effectSprite = new Sprite("xiaoguo8", (byte)1, true);
                break;

            case 7: // 飞龙
                bodySprite = new Sprite("feilong", (byte)1, true);
                effectSprite = new Sprite("xiaoguo1", (byte)1, true);
                break;

            case 6:
                bodySprite = new Sprite("shiren", (byte)1, true);
                effectSprite = new Sprite("xiaoguo3", (byte)1, true);
                break;

            case 5:
                bodySprite = new Sprite("shisheshou", (byte)1, true);
                effectSprite = new Sprite("xiaoguo2", (byte)1, true);
                break;

            case 4: // 骑士
                bodySprite = new Sprite("qishi", (byte)1, true);
                effectSprite = new Sprite("xiaoguo5", (byte)1, true);
                // Twelve part groups. Groups 0 to 5 use their listed x offsets with last value 1,
                // and groups 6 to 11 repeat them with each x offset negated and last value -1.
                // Pose 0 (side 1) therefore draws groups 0 to 5 and pose 2 (side 0) draws groups 6
                // to 11.
                bodyParts = (new short[][][] {
                    {
                        {
                            0, -24, -53, 1
                        }
                    }, {
                        {
                            1, -36, -49, 1
                        }, {
                            11, 8, -32, 1
                        }
                    }, {
                        {
                            3, -48, -42, 1
                        }, {
                            4, -34, -6, 1
                        }, {
                            6, 9, -35, 1
                        }, {
                            8, -52, -62, 1
                        }, {
                            10, -24, -58, 1
                        }
                    }, {
                        {
                            3, -49, -41, 1
                        }, {
                            4, -38, -6, 1
                        }, {
                            6, 8, -34, 1
                        }, {
                            2, -36, -61, 1
                        }, {
                            9, -20, -92, 1
                        }
                    }, {
                        {
                            7, -60, -49, 1
                        }, {
                            5, -80, -30, 1
                        }
                    }, {
                        {
                            12, -24, -53, 1
                        }
                    }, {
                        {
                            0, 24, -53, -1
                        }
                    }, {
                        {
                            1, 36, -49, -1
                        }, {
                            11, -8, -32, -1
                        }
                    }, {
                        {
                            3, 48, -42, -1
                        }, {
                            4, 34, -6, -1
                        }, {
                            6, -9, -35, -1
                        }, {
                            8, 52, -62, -1
                        }, {
                            10, 24, -58, -1
                        }
                    }, {
                        {
                            3, 49, -41, -1
                        }, {
                            4, 38, -6, -1
                        }, {
                            6, -8, -34, -1
                        }, {
                            2, 36, -61, -1
                        }, {
                            9, 20, -92, -1
                        }
                    }, {
                        {
                            7, 60, -49, -1
                        }, {
                            5, 80, -30, -1
                        }
                    }, {
                        {
                            12, 24, -53, -1
                        }
                    }
                });
                // Poses 0 and 2 have ten entries each, so bodyCountdown becomes 3 * 10 = 30 and
                // state 2 ends once frame reaches 10. Entries 4 to 6 repeat one group and entries
                // 7 to 9 return to the opening group. Poses 1 and 3 are the two-entry hit poses
                // picked by shakeFrame: the opening group, then group 5 or 11.
                bodyAnims = (new short[][][] {
                    {
                        {
                            3, 0
                        }, {
                            1, 1
                        }, {
                            1, 2
                        }, {
                            1, 3
                        }, {
                            1, 4
                        }, {
                            1, 4
                        }, {
                            1, 4
                        }, {
                            3, 0
                        }, {
                            3, 0
                        }, {
                            3, 0
                        }
                    }, {
                        {
                            3, 0
                        }, {
                            1, 5
                        }
                    }, {
                        {
                            3, 6
                        }, {
                            1, 7
                        }, {
                            1, 8
                        }, {
                            1, 9
                        }, {
                            1, 10
                        }, {
                            1, 10
                        }, {
                            1, 10
                        }, {
                            3, 6
                        }, {
                            3, 6
                        }, {
                            3, 6
                        }
                    }, {
                        {
                            3, 6
                        }, {
                            1, 11
                        }
                    }
                });
                // Thirteen rects, one for each rect index used by the part groups above. Groups 0
                // and 6 share rect 0 and differ only in offset sign and last value.
                bodyRects = (new short[][] {
                    {
                        0, 0, 42, 53
                    }, {
                        42, 4, 44, 49
                    }, {
                        86, 1, 24, 20
                    }, {
                        87, 22, 57, 31
                    }, {
                        112, 14, 32, 6
                    }, {
                        115, 0, 20, 7
                    }, {
                        138, 0, 6, 11
                    }, {
                        144, 4, 45, 49
                    }, {
                        189, 0, 28, 20
                    }, {
                        189, 22, 8, 31
                    }, {
                        204, 21, 12, 16
                    }, {
                        198, 39, 19, 14
                    }, {
                        217, 0, 42, 53
                    }
                });
                // Eight groups, one per entry of the single effect list below. effectCountdown is
                // therefore 3 * 8 = 24 and effectFrame is parked at -127 once it passes 7.
                effectParts = (new short[][][] {
                    {
                        {
                            0, -103, -33, 1
                        }
                    }, {
                        {
                            2, -76, -45, 1
                        }
                    }, {
                        {
                            3, -56, -48, 1
                        }, {
                            1, -54, -6, 1
                        }
                    }, {
                        {
                            6, -26, -5, 1
                        }, {
                            5, -26, -13, 1
                        }, {
                            5, -26, -21, 1
                        }, {
                            5, -26, -29, 1
                        }, {
                            4, -26, -56, 1
                        }
                    }, {
                        {
                            7, -24, -36, 1
                        }
                    }, {
                        {
                            10, -25, -6, 1
                        }, {
                            9, -25, -11, 1
                        }, {
                            9, -25, -16, 1
                        }, {
                            8, -25, -40, 1
                        }
                    }, {
                        {
                            7, -24, -36, 1
                        }
                    }, {
                        {
                            6, -24, -5, 1
                        }, {
                            5, -24, -13, 1
                        }, {
                            5, -24, -21, 1
                        }, {
                            4, -24, -48, 1
                        }
                    }
                });
                // Only one list is needed because draw asks for effect pose 0 for every type
                // except 8.
                effectAnims = (new short[][][] {
                    {
                        {
                            3, 0
                        }, {
                            1, 1
                        }, {
                            1, 2
                        }, {
                            1, 3
                        }, {
                            1, 4
                        }, {
                            1, 5
                        }, {
                            1, 6
                        }, {
                            1, 7
                        }
                    }
                });
                // Eleven rects, covering rect indices 0 to 10 used by the effect groups above.
                effectRects = (new short[][] {
                    {
                        0, 0, 29, 16
                    }, {
                        15, 25, 14, 5
                    }, {
                        29, 0, 24, 40
                    }, {
                        53, 0, 24, 42
                    }, {
                        77, 0, 47, 27
                    }, {
                        77, 29, 48, 8
                    }, {
                        77, 37, 48, 5
                    }, {
                        127, 7, 48, 36
                    }, {
                        177, 7, 48, 24
                    }, {
                        177, 32, 48, 5
                    }, {
                        177, 37, 48, 6
                    }
                });
                break;

            // Type 3 also gets two layout tweaks: body and effect move 5 pixels further apart, and
            // for side 0 the two ground halves are drawn 10 pixels apart. In update its effect and
            // shake wait until frame passes 2.
            case 3: // 弓箭手
                bodySprite = new Sprite("gongjianshou", (byte)1, true);
                effectSprite = new Sprite("xiaoguo6", (byte)1, true);
                // Sixteen groups. Groups 0 to 7 use last value 1 and groups 8 to 15 repeat them
                // with x offsets negated and last value -1. Group 2 is the largest, with eight
                // placements.
                bodyParts = (new short[][][] {
                    {
                        {
                            0, -20, -45, 1
                        }, {
                            1, -14, -58, 1
                        }
                    }, {
                        {
                            6, -23, -45, 1
                        }, {
                            7, -14, -5, 1
                        }, {
                            2, -18, -62, 1
                        }, {
                            27, 13, -50, 1
                        }
                    }, {
                        {
                            20, -18, -45, 1
                        }, {
                            3, -13, -6, 1
                        }, {
                            4, -18, -68, 1
                        }, {
                            9, 10, -51, 1
                        }, {
                            11, 12, -72, 1
                        }, {
                            13, 21, -45, 1
                        }, {
                            10, 19, -72, 1
                        }, {
                            12, 7, -71, 1
                        }
                    }, {
                        {
                            21, -17, -45, 1
                        }, {
                            3, -14, -6, 1
                        }, {
                            14, -10, -74, 1
                        }, {
                            8, -26, -50, 1
                        }
                    }, {
                        {
                            22, -23, -45, 1
                        }, {
                            3, -13, -6, 1
                        }, {
                            16, -14, -57, 1
                        }, {
                            17, 15, -31, 1
                        }, {
                            8, -23, -36, 1
                        }
                    }, {
                        {
                            23, -25, -45, 1
                        }, {
                            3, -15, -6, 1
                        }, {
                            18, -36, -36, 1
                        }, {
                            19, 18, -40, 1
                        }, {
                            5, -16, -57, 1
                        }
                    }, {
                        {
                            15, -19, -16, 1
                        }, {
                            24, -26, -45, 1
                        }, {
                            2, -21, -62, 1
                        }, {
                            8, -82, -37, 1
                        }
                    }, {
                        {
                            25, -20, -45, 1
                        }, {
                            26, -14, -58, 1
                        }
                    }, {
                        {
                            0, 20, -45, -1
                        }, {
                            1, 14, -58, -1
                        }
                    }, {
                        {
                            6, 23, -45, -1
                        }, {
                            7, 14, -5, -1
                        }, {
                            2, 18, -62, -1
                        }, {
                            27, -13, -50, -1
                        }
                    }, {
                        {
                            20, 18, -45, -1
                        }, {
                            3, 13, -6, -1
                        }, {
                            4, 18, -68, -1
                        }, {
                            9, -10, -51, -1
                        }, {
                            11, -12, -72, -1
                        }, {
                            13, -21, -45, -1
                        }, {
                            10, -19, -72, -1
                        }, {
                            12, -7, -71, -1
                        }
                    }, {
                        {
                            21, 17, -45, -1
                        }, {
                            3, 14, -6, -1
                        }, {
                            14, 10, -74, -1
                        }, {
                            8, 26, -50, -1
                        }
                    }, {
                        {
                            22, 23, -45, -1
                        }, {
                            3, 13, -6, -1
                        }, {
                            16, 14, -57, -1
                        }, {
                            17, -15, -31, -1
                        }, {
                            8, 23, -36, -1
                        }
                    }, {
                        {
                            23, 25, -45, -1
                        }, {
                            3, 15, -6, -1
                        }, {
                            18, 36, -36, -1
                        }, {
                            19, -18, -40, -1
                        }, {
                            5, 16, -57, -1
                        }
                    }, {
                        {
                            15, 19, -16, -1
                        }, {
                            24, 26, -45, -1
                        }, {
                            2, 21, -62, -1
                        }, {
                            8, 82, -37, -1
                        }
                    }, {
                        {
                            25, 20, -45, -1
                        }, {
                            26, 14, -58, -1
                        }
                    }
                });
                // Poses 0 and 2 have seven entries, so bodyCountdown is 3 * 7 = 21 and the attack
                // leaves state 2 when frame reaches 7. Hit poses 1 and 3 end on group 7 or 15.
                bodyAnims = (new short[][][] {
                    {
                        {
                            3, 0
                        }, {
                            1, 1
                        }, {
                            1, 2
                        }, {
                            1, 3
                        }, {
                            1, 4
                        }, {
                            1, 5
                        }, {
                            1, 6
                        }
                    }, {
                        {
                            3, 0
                        }, {
                            1, 7
                        }
                    }, {
                        {
                            3, 8
                        }, {
                            1, 9
                        }, {
                            1, 10
                        }, {
                            1, 11
                        }, {
                            1, 12
                        }, {
                            1, 13
                        }, {
                            1, 14
                        }
                    }, {
                        {
                            3, 8
                        }, {
                            1, 15
                        }
                    }
                });
                // Twenty-eight rects. The highest index, 27, is used only by groups 1 and 9.
                bodyRects = (new short[][] {
                    {
                        0, 0, 40, 45
                    }, {
                        0, 46, 10, 13
                    }, {
                        10, 45, 11, 17
                    }, {
                        0, 62, 28, 6
                    }, {
                        29, 45, 16, 23
                    }, {
                        50, 46, 17, 12
                    }, {
                        40, 0, 41, 40
                    }, {
                        49, 40, 26, 5
                    }, {
                        48, 60, 27, 7
                    }, {
                        79, 60, 9, 6
                    }, {
                        88, 39, 23, 27
                    }, {
                        81, 39, 7, 18
                    }, {
                        77, 40, 4, 1
                    }, {
                        111, 39, 21, 22
                    }, {
                        132, 39, 17, 29
                    }, {
                        150, 52, 30, 16
                    }, {
                        151, 39, 15, 12
                    }, {
                        167, 39, 5, 10
                    }, {
                        173, 40, 11, 5
                    }, {
                        186, 39, 9, 15
                    }, {
                        83, 0, 39, 39
                    }, {
                        122, 0, 35, 39
                    }, {
                        157, 0, 38, 39
                    }, {
                        195, 0, 43, 39
                    }, {
                        199, 39, 39, 29
                    }, {
                        238, 0, 39, 45
                    }, {
                        238, 46, 10, 13
                    }, {
                        21, 45, 8, 5
                    }
                });
                effectRects = (new short[][] {
                    {
                        1, 2, 32, 14
                    }, {
                        0, 17, 29, 26
                    }, {
                        1, 46, 3, 3
                    }, {
                        9, 46, 2, 2
                    }, {
                        33, 1, 38, 54
                    }, {
                        74, 2, 40, 53
                    }, {
                        120, 3, 31, 52
                    }
                });
                // Four groups match the four-entry effect list, so effectCountdown is 3 * 4 = 12
                // for this type.
                effectParts = (new short[][][] {
                    {
                        {
                            0, -78, -35, 1
                        }, {
                            1, -107, -37, 1
                        }, {
                            2, -73, -44, 1
                        }, {
                            3, -61, -54, 1
                        }, {
                            2, -82, -47, 1
                        }, {
                            2, -62, -16, 1
                        }
                    }, {
                        {
                            4, -19, -54, 1
                        }, {
                            2, 7, -65, 1
                        }, {
                            3, 0, -62, 1
                        }, {
                            2, -13, -66, 1
                        }, {
                            2, -25, -56, 1
                        }, {
                            2, -21, -55, 1
                        }, {
                            2, 17, -44, 1
                        }, {
                            3, -28, -42, 1
                        }
                    }, {
                        {
                            5, -20, -53, 1
                        }, {
                            2, 4, -64, 1
                        }, {
                            3, -18, -60, 1
                        }, {
                            2, -9, -67, 1
                        }, {
                            2, -29, -56, 1
                        }, {
                            2, 21, -24, 1
                        }, {
                            2, -28, -26, 1
                        }, {
                            3, -27, -44, 1
                        }
                    }, {
                        {
                            6, -13, -52, 1
                        }, {
                            2, 4, -63, 1
                        }, {
                            3, -24, -53, 1
                        }, {
                            2, -14, -66, 1
                        }, {
                            2, -26, -29, 1
                        }, {
                            2, 24, -45, 1
                        }
                    }
                });
                effectAnims = (new short[][][] {
                    {
                        {
                            3, 0
                        }, {
                            1, 1
                        }, {
                            1, 2
                        }, {
                            1, 3
                        }
                    }
                });
                break;

            // Type 2 uses its groups the other way round from the other literal types. Pose 2,
            // which side 0 draws, uses groups 0 to 3 with last value 1. Pose 0 uses groups 4 to 7,
            // whose x offsets are negated and whose last value is -1.
            case 2: // 刀客
                bodySprite = new Sprite("daoke", (byte)1, true);
                effectSprite = new Sprite("xiaoguo6", (byte)1, true);
                // Seventeen rects. Rect 16 appears only in groups 8 and 10, which the hit poses
                // use.
                bodyRects = (new short[][] {
                    {
                        0, 1, 22, 43
                    }, {
                        22, 2, 28, 42
                    }, {
                        50, 2, 26, 42
                    }, {
                        76, 0, 9, 6
                    }, {
                        88, 0, 3, 6
                    }, {
                        85, 1, 3, 5
                    }, {
                        76, 6, 3, 4
                    }, {
                        79, 6, 2, 5
                    }, {
                        82, 7, 1, 2
                    }, {
                        76, 12, 3, 5
                    }, {
                        79, 11, 3, 6
                    }, {
                        82, 14, 3, 5
                    }, {
                        76, 20, 9, 6
                    }, {
                        76, 26, 17, 16
                    }, {
                        85, 9, 8, 17
                    }, {
                        93, 0, 32, 44
                    }, {
                        125, 1, 22, 43
                    }
                });
                // Groups 4 to 7 mirror groups 0 to 3 in reverse order: group 7 matches group 0
                // with x negated, and group 4 matches group 3. Group 10 likewise mirrors group 8.
                bodyParts = (new short[][][] {
                    {
                        {
                            0, -14, -43, 1
                        }, {
                            6, -17, -6, 1
                        }, {
                            5, 8, -37, 1
                        }, {
                            4, -17, -18, 1
                        }
                    }, {
                        {
                            1, -17, -42, 1
                        }, {
                            6, -20, -6, 1
                        }, {
                            8, 11, -5, 1
                        }
                    }, {
                        {
                            2, -16, -42, 1
                        }, {
                            6, -19, -6, 1
                        }, {
                            7, -18, -18, 1
                        }, {
                            13, 10, -18, 1
                        }, {
                            14, 19, -35, 1
                        }, {
                            12, 10, -38, 1
                        }
                    }, {
                        {
                            15, -16, -44, 1
                        }, {
                            3, 16, -13, 1
                        }
                    }, {
                        {
                            15, 16, -44, -1
                        }, {
                            3, -16, -13, -1
                        }
                    }, {
                        {
                            2, 16, -42, -1
                        }, {
                            6, 19, -6, -1
                        }, {
                            7, 18, -18, -1
                        }, {
                            13, -10, -18, -1
                        }, {
                            14, -19, -35, -1
                        }, {
                            12, -10, -38, -1
                        }
                    }, {
                        {
                            1, 17, -42, -1
                        }, {
                            6, 20, -6, -1
                        }, {
                            8, -11, -5, -1
                        }
                    }, {
                        {
                            0, 14, -43, -1
                        }, {
                            6, 17, -6, -1
                        }, {
                            5, -8, -37, -1
                        }, {
                            4, 17, -18, -1
                        }
                    }, {
                        {
                            16, -14, -43, 1
                        }, {
                            9, 8, -37, 1
                        }, {
                            10, -17, -7, 1
                        }, {
                            10, -17, -18, 1
                        }
                    }, new short[0][], {
                        {
                            16, 14, -43, -1
                        }, {
                            9, -8, -37, -1
                        }, {
                            10, 17, -7, -1
                        }, {
                            10, 17, -18, -1
                        }
                    }
                });
                // Poses 0 and 2 have six entries, so bodyCountdown is 3 * 6 = 18 and state 2 ends
                // at frame 6. The hit poses pair group 7 with 10 for pose 1 and group 0 with 8 for
                // pose 3.
                bodyAnims = (new short[][][] {
                    {
                        {
                            3, 7
                        }, {
                            1, 6
                        }, {
                            1, 5
                        }, {
                            1, 4
                        }, {
                            1, 4
                        }, {
                            1, 4
                        }
                    }, {
                        {
                            3, 7
                        }, {
                            1, 10
                        }
                    }, {
                        {
                            3, 0
                        }, {
                            1, 1
                        }, {
                            1, 2
                        }, {
                            1, 3
                        }, {
                            1, 3
                        }, {
                            1, 3
                        }
                    }, {
                        {
                            3, 0
                        }, {
                            1, 8
                        }
                    }
                });
                // The three effect tables hold the same values as type 3's, written as separate
                // literals, so each type gets its own arrays.
                effectRects = (new short[][] {
                    {
                        1, 2, 32, 14
                    }, {
                        0, 17, 29, 26
                    }, {
                        1, 46, 3, 3
                    }, {
                        9, 46, 2, 2
                    }, {
                        33, 1, 38, 54
                    }, {
                        74, 2, 40, 53
                    }, {
                        120, 3, 31, 52
                    }
                });
                effectParts = (new short[][][] {
                    {
                        {
                            0, -78, -35, 1
                        }, {
                            1, -107, -37, 1
                        }, {
                            2, -73, -44, 1
                        }, {
                            3, -61, -54, 1
                        }, {
                            2, -82, -47, 1
                        }, {
                            2, -62, -16, 1
                        }
                    }, {
                        {
                            4, -19, -54, 1
                        }, {
                            2, 7, -65, 1
                        }, {
                            3, 0, -62, 1
                        }, {
                            2, -13, -66, 1
                        }, {
                            2, -25, -56, 1
                        }, {
                            2, -21, -55, 1
                        }, {
                            2, 17, -44, 1
                        }, {
                            3, -28, -42, 1
                        }
                    }, {
                        {
                            5, -20, -53, 1
                        }, {
                            2, 4, -64, 1
                        }, {
                            3, -18, -60, 1
                        }, {
                            2, -9, -67, 1
                        }, {
                            2, -29, -56, 1
                        }, {
                            2, 21, -24, 1
                        }, {
                            2, -28, -26, 1
                        }, {
                            3, -27, -44, 1
                        }
                    }, {
                        {
                            6, -13, -52, 1
                        }, {
                            2, 4, -63, 1
                        }, {
                            3, -24, -53, 1
                        }, {
                            2, -14, -66, 1
                        }, {
                            2, -26, -29, 1
                        }, {
                            2, 24, -45, 1
                        }
                    }
                });
                effectAnims = (new short[][][] {
                    {
                        {
                            3, 0
                        }, {
                            1, 1
                        }, {
                            1, 2
                        }, {
                            1, 3
                        }
                    }
                });
                break;

            // Type 1 places its part groups as in type 4: groups 0 to 4 with last value 1 feed
            // poses 0 and 1, and their mirrored copies 5 to 9 feed poses 2 and 3.
            case 1: // 传教士
                bodySprite = new Sprite("chuanjiaoshi", (byte)1, true);
                effectSprite = new Sprite("xiaoguo4", (byte)1, true);
                bodyRects = (new short[][] {
                    {
                        0, 0, 38, 42
                    }, {
                        38, 0, 38, 42
                    }, {
                        76, 0, 37, 42
                    }, {
                        113, 0, 37, 42
                    }, {
                        150, 0, 5, 2
                    }, {
                        150, 2, 10, 17
                    }, {
                        161, 4, 5, 2
                    }, {
                        150, 24, 18, 13
                    }, {
                        169, 5, 46, 37
                    }, {
                        215, 0, 38, 42
                    }
                });
                // Each group's first placement uses a full-size rect (38 or 37 by 42). Groups 2
                // and 3 add smaller placements above and to the side, such as rect 8 at y offset
                // -79.
                bodyParts = (new short[][][] {
                    {
                        {
                            0, -17, -42, 1
                        }
                    }, {
                        {
                            1, -18, -42, 1
                        }, {
                            4, -15, -44, 1
                        }
                    }, {
                        {
                            2, -17, -42, 1
                        }, {
                            5, -27, -53, 1
                        }, {
                            7, -17, -55, 1
                        }
                    }, {
                        {
                            3, -17, -42, 1
                        }, {
                            6, -22, -42, 1
                        }, {
                            8, -36, -79, 1
                        }
                    }, {
                        {
                            9, -17, -42, 1
                        }
                    }, {
                        {
                            0, 17, -42, -1
                        }
                    }, {
                        {
                            1, 18, -42, -1
                        }, {
                            4, 15, -44, -1
                        }
                    }, {
                        {
                            2, 17, -42, -1
                        }, {
                            5, 27, -53, -1
                        }, {
                            7, 17, -55, -1
                        }
                    }, {
                        {
                            3, 17, -42, -1
                        }, {
                            6, 22, -42, -1
                        }, {
                            8, 36, -79, -1
                        }
                    }, {
                        {
                            9, 17, -42, -1
                        }
                    }
                });
                // Poses 0 and 2 have six entries, returning to the opening group for the last two.
                // bodyCountdown is therefore 3 * 6 = 18 and state 2 ends at frame 6.
                bodyAnims = (new short[][][] {
                    {
                        {
                            3, 0
                        }, {
                            1, 1
                        }, {
                            1, 2
                        }, {
                            1, 3
                        }, {
                            3, 0
                        }, {
                            3, 0
                        }
                    }, {
                        {
                            3, 0
                        }, {
                            1, 4
                        }
                    }, {
                        {
                            3, 5
                        }, {
                            1, 6
                        }, {
                            1, 7
                        }, {
                            1, 8
                        }, {
                            3, 5
                        }, {
                            3, 5
                        }
                    }, {
                        {
                            3, 5
                        }, {
                            1, 9
                        }
                    }
                });
                // Four rects, each placed on its own in one of the four effect groups below.
                effectRects = (new short[][] {
                    {
                        0, 5, 26, 26
                    }, {
                        26, 3, 35, 33
                    }, {
                        61, 0, 42, 39
                    }, {
                        103, 0, 41, 39
                    }
                });
                // One placement per group, and the groups are taken in order by the four-entry
                // effect list, giving effectCountdown 3 * 4 = 12.
                effectParts = (new short[][][] {
                    {
                        {
                            0, -13, -33, 1
                        }
                    }, {
                        {
                            1, -19, -35, 1
                        }
                    }, {
                        {
                            2, -21, -39, 1
                        }
                    }, {
                        {
                            3, -20, -39, 1
                        }
                    }
                });
                effectAnims = (new short[][][] {
                    {
                        {
                            3, 0
                        }, {
                            1, 1
                        }, {
                            1, 2
                        }, {
                            1, 3
                        }
                    }
                });
                break;

            // Type 0 is also the one type that draw paints a second time, at the opponent's
            // position, using extraFrame.
            case 0:
                bodySprite = new Sprite("bobing", (byte)1, true);
                effectSprite = new Sprite("xiaoguo2", (byte)1, true);
                // Twelve groups. Groups 0 to 5 use last value 1 and groups 6 to 11 repeat them
                // with x offsets negated and last value -1, so poses 0 and 1 use the first half
                // and poses 2 and 3 the second.
                bodyParts = (new short[][][] {
                    {
                        {
                            0, -16, -47, 1
                        }, {
                            2, 19, -42, 1
                        }, {
                            1, -41, -20, 1
                        }
                    }, {
                        {
                            3, -20, -47, 1
                        }, {
                            17, -36, -28, 1
                        }, {
                            10, 7, -54, 1
                        }, {
                            16, 7, -6, 1
                        }
                    }, {
                        {
                            4, -38, -47, 1
                        }, {
                            13, -53, -28, 1
                        }, {
                            14, -1, -23, 1
                        }, {
                            15, -49, -9, 1
                        }, {
                            9, -1, -7, 1
                        }
                    }, {
                        {
                            12, -68, -29, 1
                        }, {
                            11, -65, -45, 1
                        }, {
                            20, -5, -24, 1
                        }, {
                            9, -5, -8, 1
                        }, {
                            19, -59, -2, 1
                        }, {
                            19, -59, -2, 1
                        }, {
                            5, -41, -47, 1
                        }
                    }, {
                        {
                            6, -50, -47, 1
                        }, {
                            7, -103, -31, 1
                        }, {
                            8, -90, -8, 1
                        }
                    }, {
                        {
                            21, -16, -47, 1
                        }, {
                            22, -41, -20, 1
                        }, {
                            23, 19, -42, 1
                        }
                    }, {
                        {
                            0, 16, -47, -1
                        }, {
                            2, -19, -42, -1
                        }, {
                            1, 41, -20, -1
                        }
                    }, {
                        {
                            3, 20, -47, -1
                        }, {
                            17, 36, -28, -1
                        }, {
                            10, -7, -54, -1
                        }, {
                            16, -7, -6, -1
                        }
                    }, {
                        {
                            4, 38, -47, -1
                        }, {
                            13, 53, -28, -1
                        }, {
                            14, 1, -23, -1
                        }, {
                            15, 49, -9, -1
                        }, {
                            9, 1, -7, -1
                        }
                    }, {
                        {
                            12, 68, -29, -1
                        }, {
                            11, 65, -45, -1
                        }, {
                            20, 5, -24, -1
                        }, {
                            9, 5, -8, -1
                        }, {
                            19, 59, -2, -1
                        }, {
                            19, 59, -2, -1
                        }, {
                            5, 41, -47, -1
                        }
                    }, {
                        {
                            6, 50, -47, -1
                        }, {
                            7, 103, -31, -1
                        }, {
                            8, 90, -8, -1
                        }
                    }, {
                        {
                            21, 16, -47, -1
                        }, {
                            22, 41, -20, -1
                        }, {
                            23, -19, -42, -1
                        }
                    }
                });
                // Poses 0 and 2 have seven entries, so bodyCountdown is 3 * 7 = 21 and state 2
                // ends when frame reaches 7.
                bodyAnims = (new short[][][] {
                    {
                        {
                            3, 0
                        }, {
                            1, 1
                        }, {
                            1, 2
                        }, {
                            1, 3
                        }, {
                            1, 4
                        }, {
                            3, 0
                        }, {
                            3, 0
                        }
                    }, {
                        {
                            3, 0
                        }, {
                            1, 5
                        }
                    }, {
                        {
                            3, 6
                        }, {
                            1, 7
                        }, {
                            1, 8
                        }, {
                            1, 9
                        }, {
                            1, 10
                        }, {
                            3, 6
                        }, {
                            3, 6
                        }
                    }, {
                        {
                            3, 6
                        }, {
                            1, 11
                        }
                    }
                });
                // Twenty-four rects. Indices 21 to 23 appear only in groups 5 and 11, the groups
                // the hit poses end on.
                bodyRects = (new short[][] {
                    {
                        0, 0, 35, 47
                    }, {
                        0, 47, 25, 16
                    }, {
                        25, 47, 10, 8
                    }, {
                        35, 0, 27, 47
                    }, {
                        62, 0, 37, 47
                    }, {
                        99, 0, 36, 47
                    }, {
                        135, 0, 48, 47
                    }, {
                        130, 47, 53, 11
                    }, {
                        143, 59, 40, 4
                    }, {
                        152, 64, 6, 6
                    }, {
                        102, 47, 25, 32
                    }, {
                        75, 47, 24, 16
                    }, {
                        72, 63, 27, 27
                    }, {
                        35, 47, 15, 11
                    }, {
                        51, 47, 24, 4
                    }, {
                        52, 53, 11, 4
                    }, {
                        38, 64, 6, 5
                    }, {
                        0, 63, 16, 21
                    }, {
                        11, 84, 5, 5
                    }, {
                        38, 60, 1, 1
                    }, {
                        167, 65, 16, 3
                    }, {
                        183, 0, 35, 47
                    }, {
                        183, 47, 25, 16
                    }, {
                        208, 47, 10, 8
                    }
                });
                // Five groups for the five-entry effect list, so effectCountdown is 3 * 5 = 15.
                // The last group stacks six placements.
                effectParts = (new short[][][] {
                    {
                        {
                            2, -20, -40, 1
                        }
                    }, {
                        {
                            3, -20, -47, 1
                        }
                    }, {
                        {
                            4, -20, -66, 1
                        }
                    }, {
                        {
                            6, -20, -39, 1
                        }, {
                            0, -7, -55, 1
                        }, {
                            5, -7, -79, 1
                        }
                    }, {
                        {
                            7, -20, -38, 1
                        }, {
                            8, -13, -53, 1
                        }, {
                            9, 15, -66, 1
                        }, {
                            0, -7, -54, 1
                        }, {
                            0, -7, -70, 1
                        }, {
                            1, -7, -87, 1
                        }
                    }
                });
                effectAnims = (new short[][][] {
                    {
                        {
                            3, 0
                        }, {
                            1, 1
                        }, {
                            1, 2
                        }, {
                            1, 3
                        }, {
                            1, 4
                        }
                    }
                });
                effectRects = (new short[][] {
                    {
                        0, 11, 16, 16
                    }, {
                        17, 10, 16, 17
                    }, {
                        0, 27, 40, 40
                    }, {
                        40, 20, 41, 48
                    }, {
                        81, 0, 40, 67
                    }, {
                        134, 0, 16, 24
                    }, {
                        121, 28, 41, 40
                    }, {
                        162, 28, 40, 39
                    }, {
                        168, 13, 4, 15
                    }, {
                        197, 0, 4, 28
                    }
                });
                break;
            }
        }
        // The side-0 fighter loads the ground and cloud images once. Side 1 takes its rival's
        // references, which is why the positions below can read groundSprite.width for either
        // side.
        if(side == 0)
        {
            groundSprite = new Sprite("changjing", (byte)2, (byte)0, (byte)66, (byte)40, true);
            cloudSprite = new Sprite("yun", (byte)3, (byte)0, (byte)74, (byte)40, true);
        } else
        {
            groundSprite = rival.groundSprite;
            cloudSprite = rival.cloudSprite;
        }
        effectPos = new int[2];
        bodyPos = new int[2];
        // In Java, + binds tighter than >>, so this is (screenWidth + width) / 2 rounded down.
        // With a 240-wide screen and a ground width of 60, side 0 puts the effect at (300 >> 1) +
        // 5 = 155 and the body at (180 >> 1) - 5 = 85.
        effectPos[0] = (battle.screenWidth + groundSprite.width >> 1) + 5;
        bodyPos[0] = (battle.screenWidth - groundSprite.width >> 1) - 5;
        // Side 1 swaps the two x positions, putting its body on the right and its effect on the
        // left, over the other fighter.
        if(side == 1)
        {
            effectPos[0] = (battle.screenWidth - groundSprite.width >> 1) - 5;
            bodyPos[0] = (battle.screenWidth + groundSprite.width >> 1) + 5;
        }
        // Body and effect share one baseline 15 pixels above the bottom edge. The part offsets in
        // the tables are mostly negative y, so the art sits above it.
        effectPos[1] = battle.screenHeight - 15;
        bodyPos[1] = effectPos[1];
        // Types 3 and 5 move body and effect 5 pixels further apart on either side. With the
        // example widths, side 0 becomes effect 160 and body 80.
        if(typeId == 3 || typeId == 5)
            if(side == 1)
            {
                effectPos[0] -= 5;
                bodyPos[0] += 5;
            } else
            {
                effectPos[0] += 5;
                bodyPos[0] -= 5;
            }
        // frame and shakeFrame become 0, so the first draw shows entry 0 of the body pose and of
        // the opponent's hit pose. effectFrame stays -1 until state 2 starts the effect.
        frame = 0;
        shakeFrame = 0;
        // Side 0 ends with pose 2 and side 1 with pose 0. In draw this gives the opponent hit pose
        // 1 or 3.
        pose = 0;
        if(side == 0)
            pose = 2;

    }

    /**
     * Called once per state-2 tick after the type's start frame is passed. The opponent's
     * alternation, the battle shake and the vibration are all triggered again on every such tick,
     * not only the first.
     */
    private final void shake()
    {
        if(checkKeyA != CheckTable.keys[18])
            return;
        // The index wraps through the four-entry offset table, so values cycle 0, 0, 1, 1. Shake
        // passes shakeFrame to draw as the opponent's frame, so the opponent alternates between
        // frames 0 and 1 of its hit pose in pairs of ticks. The byte index is only reset in state
        // 4. Past 127 it turns negative, and a negative remainder would index out of range.
        shakeFrame = shakeFrames[shakeIndex++ % 4];
        // The 200 passed to startShake and vibrate is the same on every call. Vibration also needs
        // Screen.toggles[1] to be set.
        battle.startShake(200);
        if(Screen.toggles[1])
            display.vibrate(200);
    }

    /**
     * One tick of this fighter. Clouds always scroll, the health bar drains once damage has been
     * shown, and then the attack state machine advances. Each handled state returns straight after
     * its own step.
     */
    public final void update()
    {
        if(checkKeyB != CheckTable.keys[19])
            return;
        // Each cloud moves one pixel per call and jumps back to 0 only after exceeding
        // screenWidth. On a 240-wide screen a cloud at 240 goes to 241, then to 0 on the next
        // call.
        scrollX1++;
        scrollX2++;
        scrollX3++;
        scrollX4++;
        if(scrollX1 > battle.screenWidth)
            scrollX1 = 0;
        if(scrollX2 > battle.screenWidth)
            scrollX2 = 0;
        if(scrollX3 > battle.screenWidth)
            scrollX3 = 0;
        if(scrollX4 > battle.screenWidth)
            scrollX4 = 0;
        // The health bar counts down 2 per tick toward the real value, but only after showDamage
        // has fired. The clamp keeps an odd gap from overshooting below currentHealth. Healing,
        // where currentHealth is higher, never moves it.
        if(damageShown && displayedHealth > currentHealth)
        {
            displayedHealth -= 2;
            if(displayedHealth < currentHealth)
                displayedHealth = currentHealth;
        }
        // Only states 1 to 4 do anything here. Idle state 0 waits for start() to set state 1.
        switch(state)
        {
        // Holds for 200 units of battle.stateTime after start() before anything animates.
        case 1:
            if(battle.stateTime - stateTime < 200L)
                return;
            // The hold period is always the first value of pose 0's first entry, whatever the
            // current pose. The product is cast to a byte, so period times length must stay below
            // 128. For the literal types it is at most 3 * 10 = 30.
            bodyCountdown = (byte)(bodyAnims[0][0][0] * bodyAnims[pose].length);
            // The effect countdown uses the effect list's own first value as its period. The hold
            // in state 2 still takes the body's value as its modulus.
            effectCountdown = (byte)(effectAnims[0][0][0] * effectAnims[0].length);
            state = 2;
            // The snapshot is taken again here, though states 2 and 4 do not read it. State 3
            // relies on the one taken when state 2 ends.
            stateTime = battle.stateTime;
            return;

        case 2:
            // State 2 advances one frame per tick. While bodyCountdown is running, any tick where the
            // counter modulo 3 is below 2 undoes the advance. That holds each frame for about
            // three ticks. Type 13 skips the hold and plays at full speed.
            frame++;
            // The test uses the counter before its decrement. With bodyCountdown 30 and period 3,
            // the remainders run 0, 2, 1, 0, 2, 1 and so on, so only one tick in three keeps its
            // advance. frame reaches k on tick 3k - 1, so ten entries finish on tick 29, one tick
            // before the countdown is used up.
            if(typeId != 13)
                if(bodyCountdown > 0 && bodyCountdown-- % bodyAnims[0][0][0] < 2)
                    frame--;
            // Each type's branch decides when the effect starts, whether it is held back, and from
            // which frame the opponent starts shaking.
            switch(typeId)
            {
            // Types 3 and 12 wait until the body reaches frame 3 before starting the effect and
            // the shake. Their effect hold divides effectCountdown by the body's period.
            case 3:
            case 12:
                if(frame > 2)
                    effectFrame++;
                // The effectFrame > -1 guard skips the hold before the effect starts and after it
                // is parked at -127. So effectCountdown only drains while effectFrame is between 0
                // and the list's last index.
                if(effectFrame > -1 && effectCountdown > 0 && effectCountdown-- % bodyAnims[0][0][0] < 2)
                    effectFrame--;
                if(frame > 2)
                    shake();
                break;

            // Type 8 starts the effect and shake only past frame 9. Its effect advances every tick
            // with no hold, and effectCountdown is never drained for this type.
            case 8:
                if(frame > 9)
                    effectFrame++;
                if(frame > 9)
                    shake();
                break;

            // Every other type starts the effect at body frame 1 and the shake at frame 2, one
            // tick of progress later.
            default:
                if(frame > 0)
                    effectFrame++;
                if(effectFrame > -1 && effectCountdown > 0 && effectCountdown-- % bodyAnims[0][0][0] < 2)
                    effectFrame--;
                if(frame > 1)
                    shake();
                break;
            }
            // After the last effect entry, effectFrame drops to -127 and stays negative for the
            // rest of the attack. It would take 127 more increments to reach 0 again, far more
            // than any list here lasts.
            if(effectFrame > effectAnims[0].length - 1)
                effectFrame = -127;
            // This check runs after the type branch, so the last tick's effect step and shake
            // still happen. frame goes back to 0, so states 3 and 4 show the body's first entry.
            // shakeFrame 0 stops the opponent's alternation on its first hit entry.
            if(frame > bodyAnims[pose].length - 1)
            {
                state = 3;
                frame = 0;
                extraFrame = -1;
                stateTime = battle.stateTime;
                shakeFrame = 0;
            }
            return;

        // After a 200-unit pause from the end of the animation, this fighter triggers the
        // opponent's damage label and health drain. The label therefore belongs to the fighter
        // that was hit.
        case 3:
            if(battle.stateTime - stateTime < 200L)
                return;
            opponent.showDamage();
            stateTime = battle.stateTime;
            state = 4;
            return;

        // Holds 800 units after the label, then goes idle. shakeIndex goes back to 0 so another
        // attack starts its shake cycle from the first entry.
        case 4:
            if(battle.stateTime - stateTime >= 800L)
            {
                state = 0;
                shakeIndex = 0;
                finished = true;
            }
            return;
        }
    }

    /**
     * Runs on the fighter that was hit, called from the attacker's state 3. The flag it sets lets
     * this fighter's own update start draining displayedHealth.
     */
    private void showDamage()
    {
        if(checkKeyA != CheckTable.keys[18])
            return;
        damageShown = true;
        // The label is the health change with a plus sign only when it is positive. With base 50,
        // current 38 gives "-12", current 55 gives "+5", and equal values give "0".
        Sprite label = Sprite.createText((new StringBuffer()).append(currentHealth - baseHealth <= 0 ? "" : "+").append(currentHealth - baseHealth).toString(), 0, -4, (byte)1);
        // The label is placed at this fighter's body x, 60 pixels below its baseline. It does not
        // use the effect position.
        label.setPixelPosition(bodyPos[0], bodyPos[1] + 60);
        label.active = true;
        // The label is handed to battle, which takes care of it from here on. This class keeps no
        // reference to it.
        battle.addEntity(label);
    }

    /**
     * x and y are the offset that draw passes down. Every shape here is shifted by it, including
     * the sky rectangle, so the whole scene moves together.
     */
    private void drawBackground(Graphics graphics, int x, int y)
    {
        if(checkKeyA != CheckTable.keys[18])
            return;
        // Paints a full-screen sky first, so clouds and ground drawn afterwards cover whatever the
        // previous frame left.
        graphics.setColor(0x1bbcff);
        graphics.fillRect(x, y, battle.screenWidth, battle.screenHeight);
        // Three cloud frames are used at four scroll positions, each with a small fixed vertical
        // offset from the top.
        cloudSprite.drawFrame(graphics, 2, scrollX1 + x, 0 + y, Graphics.LEFT | Graphics.TOP);
        cloudSprite.drawFrame(graphics, 1, scrollX2 + x, 10 + y, Graphics.LEFT | Graphics.TOP);
        cloudSprite.drawFrame(graphics, 1, scrollX3 + x, 5 + y, Graphics.LEFT | Graphics.TOP);
        cloudSprite.drawFrame(graphics, 0, scrollX4 + x, 5 + y, Graphics.LEFT | Graphics.TOP);
        // Ground frame 0 is right-anchored and frame 1 left-anchored at the same x, so by default
        // the two halves meet at battle.centerX.
        int x1 = x + battle.centerX;
        int x2 = x1;
        // Bottom-anchored at screenHeight, so the ground sits on the bottom edge whatever its
        // height.
        y += battle.screenHeight;
        // For types 3 and 5 on side 0 only, frame 0's right edge moves 10 pixels left while frame
        // 1 stays at centerX. This leaves a 10-pixel gap between the halves.
        if((typeId == 3 || typeId == 5) && side == 0)
        {
            x1 -= 10;
            x2 = x1 + 10;
        }
        groundSprite.drawFrame(graphics, 0, x1, y, Graphics.RIGHT | Graphics.BOTTOM);
        groundSprite.drawFrame(graphics, 1, x2, y, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Only arms the state machine. Nothing moves until update has waited 200 units. Calling it
     * again mid-attack sets state back to 1 and reloads the countdowns, but leaves frame and
     * effectFrame as they are.
     */
    public final void start()
    {
        if(checkKeyB != CheckTable.keys[19])
            return;
        attacking = true;
        state = 1;
        stateTime = battle.stateTime;
    }

    /**
     * Draws in layers: background, this body, type 0's extra body, the opponent in its hit pose,
     * and the effect last, on top of everything. Each position is shifted by x and y.
     */
    public final void draw(Graphics graphics, int x, int y)
    {
        if(checkKeyA != CheckTable.keys[18])
            return;
        drawBackground(graphics, x, y);
        // This fighter's body uses its own pose and the frame that update advances.
        bodySprite.drawAnimation(graphics, bodyRects, bodyParts, bodyAnims, pose, frame, bodyPos[0] + x, bodyPos[1] + y);
        // Type 0 only: a second body draw at the opponent's position, with pose 4 when this pose
        // is 0 and pose 5 otherwise, and extraFrame as the frame.
        if(typeId == 0)
            bodySprite.drawAnimation(graphics, bodyRects, bodyParts, bodyAnims, (byte)(pose != 0 ? 5 : 4), extraFrame, opponent.bodyPos[0] + x, opponent.bodyPos[1] + y);
        // (pose + 3) % 4 selects the opponent's facing hit pose. Pose 2 gives 1, and pose 0 gives
        // 3. shakeFrame drives its frame.
        opponent.bodySprite.drawAnimation(graphics, opponent.bodyRects, opponent.bodyParts, opponent.bodyAnims, (byte)((pose + 3) % 4), shakeFrame, opponent.bodyPos[0] + x, opponent.bodyPos[1] + y);
        // Type 8 passes side as the effect pose, so its effect tables from level data can hold one
        // list per side. Every other type uses list 0.
        if(typeId == 8)
        {
            effectSprite.drawAnimation(graphics, effectRects, effectParts, effectAnims, side, effectFrame, effectPos[0] + x, effectPos[1] + y);
            return;
        } else
        {
            effectSprite.drawAnimation(graphics, effectRects, effectParts, effectAnims, (byte)0, effectFrame, effectPos[0] + x, effectPos[1] + y);
            return;
        }
    }
}
