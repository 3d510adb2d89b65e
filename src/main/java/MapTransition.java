/*
 * MapTransition is an Element that the main screen's widget list paints once per frame, and each
 * paint advances step by one, so its effects are timed in frames. Modes 0 and 1 play image fades,
 * modes 2 to 7 sweep black bars, and mode 100 draws the map-loading screen. Mode 1 ends by
 * swapping itself for a mode-100 instance and may build the static tip panel that mode 100 draws;
 * mode 0 clears that panel when it finishes. Modes 3, 5 and 7 hold transitionActive while they run
 * and queue "<r>rombat" when done.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//转场特效类
public final class MapTransition implements Element {

    /**
     * Tip panel shared across instances: mode 1 builds it, mode 100 draws it, and mode 0 sets it
     * back to null at its last step.
     */
    private static MenuScreen activeLayout;
    private int step;
    int mode = 5;
    /**
     * Set by each mode-100 paint, so that the first black frame of a following mode 0 redraws a
     * full-width progress bar before clearing the flag.
     */
    private static boolean progressDrawn = false;
    static int transitionCount;
    /**
     * True while a widening mode (3, 5 or 7) is painting; reset on that mode's final step.
     */
    static boolean transitionActive = false;

    /**
     * The static instance is assigned before anything else, so it always refers to the most
     * recently constructed transition.
     */
    MapTransition(int mode) {

        //每次新造转场实例时，都将自己放入这个静态的实例
        instance = this;
        this.mode = mode;
        step = 0;
        // Restarting loadTicks makes the 200-frame timeout in mode 100 count from construction.
        loadTicks = 0;

        if (mode == 100) {
            int availableCount = 0;

            // Entries are read as pairs whose even-indexed element is a numeric id string; those
            // ids are collected here.
            if (SpriteFactory.entries.size() > 0) {
                sortedIds = new int[SpriteFactory.entries.size() / 2];
                for (int l = 0; l < SpriteFactory.entries.size(); l += 2) {
                    sortedIds[l / 2] = Integer.parseInt(((String) SpriteFactory.entries.elementAt(l)));
                }

                //选择式排序
                int n = sortedIds.length;			//长度
                // An ascending sort lets the walk below move through sortedIds in one direction
                // only.
                for (int i = 0; i < n - 1; i++) {
                    int k = i;
                    int min = sortedIds[k];//先假设第一个元素为最小值
                    for (int j = i + 1; j < n; j++) {
                        if (min > sortedIds[j]) {//记下剩余元素中的最小值
                            min = sortedIds[j];
                            k = j;
                        }
                    }
                    if (i != k) {
                    	int temp = sortedIds[i];
						sortedIds[i] = sortedIds[k];
						sortedIds[k] = temp;
                    }
                }
                mapCandidates = new int[sortedIds.length + 4];
                int k = 0;

                //从地图编号表中挑出已加载的地图
                for (int i = 0; i < mapIds.length; i++) {
                    // Both lists are walked in ascending order, with mapIds ordered by id/10. A
                    // larger map number advances k and retries the same entry (the i-- offsets the
                    // loop's i++); an equal one becomes a candidate; a smaller one is skipped.
                    // Example: with sortedIds {105, 117}, 1053 and 1051 match; 1061 moves k to
                    // 117; 1171 and 1172 match; 1192 pushes k past the end.
                    if (mapIds[i] / 10 > sortedIds[k]) {
                        k++;
                        i--;
                    } else if (mapIds[i] / 10 == sortedIds[k]) {
                        mapCandidates[availableCount++] = mapIds[i];
                    }

                    // Stops the walk once every loaded id has been passed, before sortedIds[k] can
                    // be read out of range.
                    if (k >= sortedIds.length) {
                        break;
                    }
                }
            }
            if (availableCount > 0) {
                int rand = Display2.random(0, availableCount);
                int id;
                // A units digit of 1 to 9 becomes a letter suffix: 1053 gives "105" plus 'a'+2,
                // which is "105c", while 1300 gives "130".
                if ((id = mapCandidates[rand]) % 10 != 0) {
                    mapCode = (id / 10) + "" + (char) ('a' + ((id % 10) - 1));
                } else {
                    mapCode = (id / 10) + "";
                }
            } else {
                // When no loaded map matches, one of two fixed codes is chosen by frame parity.
                if (Display2.frameCount % 2 == 0) {
                    mapCode = "54";
                } else {
                    mapCode = "53";
                }
            }

        }
    }

    /**
     * Keys pass through unchanged, pointer input is ignored and status reports 0, so a transition
     * never consumes input.
     */
    public final int handleKey(int keyCode) {
        return keyCode;
    }

    public final int[] handlePointer(int[] point) {
        return null;
    }

    public final byte status(Vector messages) {
        return 0;
    }
    /**
     * Bar geometry for modes 2 to 7: bars are blockSize pixels thick, change by stepSize per
     * frame, and the effect is removed once step reaches duration.
     */
    private int blockSize = 60;
    private int stepSize = 12;
    private int duration = 5;
    private int loadTicks = 0;
    
    //地图编号：除以10为地图号，个位为子图字母序号（0表示无子图）
    private int[] mapIds = { 
    		1011, 1021, 1033, 1053, 1051, 1061, 1071, 1080, 1100, 1112, 1123, 1142, 1152, 1162, 1171, 1172,
    		1192, 1212, 1222, 1232, 1243, 1251, 1290, 1300, 1400, 1410, 1562, 1580, 1590, 1600, 1610, 1620,
    		1630, 1652, 1672, 1680, 1700, 1720, 1732, 1772, 1780, 1790, 1810, 2370, 2380, 2391, 2400, 2410,
    		2420, 2430, 2440, 2450, 2460, 2470, 2480, 2490, 2500, 2510, 2520, 2530, 2540, 2550, 2560, 3010,
    		3020, 3030, 3050, 3070, 3100, 20530
        };
    
    /**
     * Name of the emoticon animated on the loading screen, picked by the mode-100 constructor.
     */
    private String mapCode;
    private int[] sortedIds;
    private int[] mapCandidates;

    public final void paint(Graphics g) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(0x000000);

        switch (mode) {
            case 0://黑屏后依次绘制tou7、tou5、tou3
                if (step == 0) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                    // Repeats the loading screen's bar at full width for one frame, so the jump
                    // from loading to fade-in keeps a completed progress bar.
                    if (progressDrawn) {
                        g.setColor(0xffffff);
                        g.drawRoundRect(30, Display2.screenHeight - 20, Display2.screenWidth - 60, 5, 5, 5);
                        g.setColor(0xff0000);
                        g.fillRoundRect(31, Display2.screenHeight - 19, Display2.screenWidth - 59, 4, 5, 5);
                    }
                    progressDrawn = false;
                } else if (step == 1) {
                    Display2.instance.drawNamedImage(g, "tou7", 0, 0, Display2.screenWidth, Display2.screenHeight);
                } else if (step == 2) {
                    Display2.instance.drawNamedImage(g, "tou5", 0, 0, Display2.screenWidth, Display2.screenHeight);
                } else if (step == 3) {
                    Display2.instance.drawNamedImage(g, "tou3", 0, 0, Display2.screenWidth, Display2.screenHeight);
                } else {
                    // After three image frames the fade-in removes itself and drops the tip panel.
                    Display2.mainScreen.widgets.removeElement(this);
                    activeLayout = null;
                }
                break;
            case 1://依次绘制tou3、tou5、tou7后进入换图画面
            {
                if (step == 0) {
                    Display2.instance.drawNamedImage(g, "tou3", 0, 0, Display2.screenWidth, Display2.screenHeight);
                } else if (step == 1) {
                    Display2.instance.drawNamedImage(g, "tou5", 0, 0, Display2.screenWidth, Display2.screenHeight);
                } else if (step == 2) {
                    Display2.instance.drawNamedImage(g, "tou7", 0, 0, Display2.screenWidth, Display2.screenHeight);
                } else {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                    // The new mode-100 widget is added after this one is removed, and its
                    // constructor reassigns instance.
                    Display2.mainScreen.widgets.removeElement(this);

                    //把正式的换图转场放在既有转场后面
                    Display2.mainScreen.widgets.addElement(new MapTransition(100));

                    //把一些游戏界面信息同步给转场文字界面
                    int length;
                    // The tip is chosen as frameCount modulo the tip count. If there are no tips,
                    // or scroll lines are pending, activeLayout keeps whatever value it already
                    // had.
                    if ((length = Display2.instance.loadingTips.size()) > 0 && Display2.mainScreen.scrollLines.size() == 0) {
                        activeLayout = new MenuScreen(MenuScreen.MODE_PANEL);
                        activeLayout.appendItems((String) Display2.instance.loadingTips.elementAt(Display2.frameCount % length), '0', 100);
                    }
                }

                break;
            }
            case 2://竖条逐渐收窄
                for (int i = 0; i < Display2.screenWidth / blockSize + 1; i++) {
                    // Bar i starts narrowing when step passes i, moving its left edge right while
                    // its width shrinks, clamped at 0. Example: at step 2, bar 0 is drawn at x=24
                    // with width 36.
                    g.fillRect(i * blockSize + (step - i) * stepSize, 0, blockSize - (step - i) * stepSize < 0 ? 0 : blockSize - (step - i) * stepSize, Display2.screenHeight);
                }
                if (step >= duration) {
                    Display2.mainScreen.widgets.removeElement(this);
                }
                break;
            case 3://竖条逐渐加宽
                transitionActive = true;
                for (int i = 0; i < Display2.screenWidth / blockSize + 1; i++) {
                    if (step - i > 0) {
                        // Bar i only starts growing once step exceeds i, and its width is capped
                        // at blockSize. Example: at step 3, bar 1 is 24 px tall or wide.
                        g.fillRect(i * blockSize, 0, (step - i) * stepSize < blockSize ? (step - i) * stepSize : blockSize, Display2.screenHeight);
                    }
                }
                if (step >= duration) {
                    transitionActive = false;
                    // Inserting at index 0 makes this message the next one taken from the queue,
                    // ahead of earlier entries.
                    Display2.messageQueue.insertElementAt("<r>rombat", 0);
                    Display2.mainScreen.widgets.removeElement(this);
                }
                break;
            case 4://横条逐渐收窄
                for (int i = 0; i < Display2.screenHeight / blockSize + 1; i++) {
                    g.fillRect(0, i * blockSize + (step - i) * stepSize, Display2.screenWidth, blockSize - (step - i) * stepSize < 0 ? 0 : blockSize - (step - i) * stepSize);
                }
                if (step >= duration) {
                    Display2.mainScreen.widgets.removeElement(this);
                }
                break;
            case 5://横条逐渐加宽
                transitionActive = true;
                for (int i = 0; i < Display2.screenHeight / blockSize + 1; i++) {
                    if (step - i > 0) {
                        g.fillRect(0, i * blockSize, Display2.screenWidth, (step - i) * stepSize < blockSize ? (step - i) * stepSize : blockSize);
                    }
                }
                if (step >= duration) {
                    transitionActive = false;
                    Display2.messageQueue.insertElementAt("<r>rombat", 0);
                    Display2.mainScreen.widgets.removeElement(this);
                }
                break;
            case 6://横条从中间向上下收窄
                for (int i = 0; i < Display2.screenHeight / blockSize / 2 + 1; i++) {
                    // Uses the same clamped width as mode 4, with one bar above and one below the
                    // middle for each i counted outward from the centre.
                    g.fillRect(0, Display2.screenHeight / 2 - (i + 1) * blockSize + (step - i) * stepSize - (blockSize - (blockSize - (step - i) * stepSize < 0 ? 0 : blockSize - (step - i) * stepSize)), Display2.screenWidth, (blockSize - (step - i) * stepSize) < 0 ? 0 : blockSize - (step - i) * stepSize);
                    g.fillRect(0, Display2.screenHeight / 2 + i * blockSize + (step - i) * stepSize, Display2.screenWidth, (blockSize - (step - i) * stepSize) < 0 ? 0 : blockSize - (step - i) * stepSize);
                }
                if (step >= duration) {
                    Display2.mainScreen.widgets.removeElement(this);
                }
                break;
            case 7://横条从中间向上下加宽
                transitionActive = true;
                for (int i = 0; i < Display2.screenHeight / blockSize / 2 + 1; i++) {
                    if ((step - i) * stepSize > 0) {
                        g.fillRect(0, Display2.screenHeight / 2 - i * blockSize - (blockSize - ((blockSize - (step - i) * stepSize) < 0 ? 0 : blockSize - (step - i) * stepSize)), Display2.screenWidth, (step - i) * stepSize < blockSize ? (step - i) * stepSize : blockSize);
                        g.fillRect(0, Display2.screenHeight / 2 + i * blockSize, Display2.screenWidth, (step - i) * stepSize < blockSize ? (step - i) * stepSize : blockSize);
                    }
                }
                if (step >= duration) {
                    transitionActive = false;
                    Display2.messageQueue.insertElementAt("<r>rombat", 0);
                    Display2.mainScreen.widgets.removeElement(this);

                }
                break;

            case 100://游戏换图主屏幕

                // loadTicks counts loading frames. After 200 frames the switch is abandoned:
                // switchingMap and pendingMapId are reset and a mode-0 fade replaces this widget,
                // though the current frame is still drawn.
                loadTicks++;
                if (loadTicks > 200) {
                    Display2.messageQueue.addElement("<smg>切换地图未成功，请再次尝试。");
                    Display2.switchingMap = false;
                    Display2.mainScreen.widgets.removeElement(this);

                    Display2.mainScreen.widgets.addElement(new MapTransition(0));
                    Display2.pendingMapId = -1;
                }
                g.setColor(0x000000);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.setColor(0xffffff);
                g.drawRect(0, 0, Display2.screenWidth - 2, Display2.screenHeight - 2);

                if (activeLayout != null) {
                    int subY = 0;
                    // Centres the panel vertically; its 120-px frame is centred horizontally and
                    // text starts 10 px inside it.
                    int rowY = (Display2.screenHeight - activeLayout.contentHeight) / 2;
                    RichText item;

                    //边框
                    g.setColor(0xffffff);
                    g.drawRoundRect(Display2.screenWidth / 2 - 60, rowY - 10, 120, activeLayout.contentHeight + 20, 10, 10);

                    for (int i = 0; i < activeLayout.items.size(); i++) {
                        if ((item = (RichText) activeLayout.items.elementAt(i)) != null) {
                            item.drawText(g, 0, Display2.screenWidth / 2 - 50, rowY + subY, false);
                            subY += ((item).lineHeight);
                        }
                    }
                }
                // Clamping to 14 (step++ then makes it 15, which is clamped again next frame)
                // keeps the fill at 14/15 of the track at most. Example: at 240 px wide, fill =
                // 180/15*14 = 168.
                if (step >= 15) {
                    step = 14;
                }
                g.setColor(0xffffff);
                g.drawRoundRect(30, Display2.screenHeight - 20, Display2.screenWidth - 60, 5, 5, 5);
                g.setColor(0xff0000);
                g.fillRoundRect(31, Display2.screenHeight - 19, (Display2.screenWidth - 60) / 15 * step, 4, 5, 5);
                progressDrawn = true;
                AnimatedEmoticon sprite;
                if ((sprite = SpriteFactory.getEmoticon(mapCode)) != null) {
                    sprite.drawFrame(g, Display2.screenWidth / 2 - 50, Display2.screenHeight - 20, 5, Display2.frameCount);
                }

                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.setColor(0xffffff);
                // The string is five characters followed by six dots, so frameCount%6 shows
                // between 0 and 5 dots, animating the ellipsis.
                g.drawString("装载地图中......".substring(0, 5 + (Display2.frameCount % 6)), Display2.screenWidth / 2 - 20, Display2.screenHeight - 40, 20);
                break;
        }
        // Runs for every mode, including a transition that removed itself during this paint.
        step++;

        //每渲染一次推进一步
    }
    //用来提供外部接口，以便在各类中调取
    static MapTransition instance;
}
