import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//工具类,用特殊字符\t包装的字符串，用来提供能够支持内嵌资源索引的富文本功能
public final class RichText {

    int textWidth;
    int lineHeight;
    String rawText;
    String formatted;
    int scrollOffset;
    static char currentColor;
    //颜色字符'0'起对应的调色板
    private static int[] palette = {
        0xffffff, 0xff2020, 0xff8000, 0x2aff2a, 0xc80000, 0xf3fd54, 0xff5acf, 0x00ffff, 0x2aff2a, 0xffffff, 0xfefa99, 0x000000, 0x000000, 0x000000, 0x000000,
        0x000000
    };
    byte animState = 0;
    int revealWidth;
    private int revealStep = 20;
    int clipWidth;
    private int scrollTicks;
    int cachedX = -1000;
    int cachedY = -1000;
    boolean highlight;
    int selectedIndex = -1;
    MenuScreen backdrop;
    boolean noShadow = false;
    static boolean outlineOn;
    static boolean outlineParsed = false;
    private static char outlineColor;
    static boolean blinkOn;
    static boolean blinkParsed = false;
    private static char blinkColorA;
    private static char blinkColorB;

    private static int colorOf(int a) {
        if (a >= '0' && a <= '<') {
            return palette[a - '0'];
        } else if (a >= 'b' && a <= 'z') {
        	//其余颜色按字符编码查询
            return Integer.parseInt(Display2.getSetting(String.valueOf(a)));
        } else {
        	return 0x000000;
        }
    }
    //布置文字
    public final int layoutText(String text, int start, int wrapWidth, char color, char defaultColor) {
        StringBuffer f;
        (f = new StringBuffer(text.length() - start + 1)).append('\u001b');
        f.append(color);
        f.append('\t');
        int id = start;
        scrollTicks = 0;
        scrollOffset = 0;
        textWidth = 0;
        formatted = "";
        lineHeight = Display2.fontHeight + 2;
        //目前使用这种方法传递染色符号
        currentColor = color;
        for (; id < text.length(); id++) {
            char letter = text.charAt(id);
            if (letter == '\u001b') {
                id++;
                if (id < text.length()) {
                    f.append('\t');
                    f.append('\u001b');
                    char code;
                    if ((code = text.charAt(id)) == 'a') {
                        code = defaultColor;
                    }
                    f.append(code);
                    f.append('\t');
                    currentColor = code;
                }
            } else if (letter == '{') {
                int close;
                if ((close = text.indexOf('}', id)) > id) {
                    if (close > id + 1) {
                        String body = text.substring(id + 1, close);
                        String entity = null;
                        int width = 18, h = 18;
                        if (!body.startsWith("@")) {
                            if (body.startsWith("`")) {
                                //图片
                                String imageName = body.substring(1);
                                Image image;
                                if ((image = (Image) Display2.images.get(imageName)) != null) {
                                    width = image.getWidth();
                                    h = image.getHeight();
                                    entity = "\u0003" + imageName;
                                }
                            } else if (!body.startsWith(".")) {
                                boolean found = false;
                                int k;
                                String iconName, params;
                                if ((k = body.indexOf("$")) == -1) {
                                    iconName = body;
                                    params = null;
                                } else {
                                    iconName = body.substring(0, k);
                                    params = body.substring(k + 1);
                                }
                                for (int l = 0; l < Display2.iconNames.length; l++) {
                                    if (iconName.equals(Display2.iconNames[l])) {
                                        entity = "\u0001" + l;
                                        found = true;
                                        if (params != null && !"".equals(params)) {
                                            entity += "\u0007" + params;
                                        }
                                        break;
                                    }
                                }
                                if (!found) {
                                    for (int l = 0; l < Display2.smallIconNames.length; l++) {
                                        if (iconName.equals(Display2.smallIconNames[l])) {
                                            width = 10;
                                            h = 10;
                                            entity = "\u0002" + l;
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    //用'&'连接的多个部件组合成一个图标
                                    width = h = 20;
                                    entity = "\u0005";
                                    int from = 0;
                                    int amp = iconName.indexOf("&", 0);
                                    boolean last = false;
                                    while (true) {
                                        String partName;
                                        if (amp == -1) {
                                            partName = iconName.substring(from);
                                            last = true;
                                        } else {
                                            partName = iconName.substring(from, amp);
                                        }
                                        for (int l = 0; l < Display2.partNames.length; l++) {
                                            if (partName.equals(Display2.partNames[l])) {
                                                entity += l + "\u0006";
                                                break;
                                            }
                                        }
                                        from = amp + 1;
                                        amp = iconName.indexOf("&", from);
                                        if (last) {
                                            entity += "\u0007";
                                            if (params != null && !"".equals(params)) {
                                                entity += params;
                                            } else {
                                                entity += "n";
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                //动画，可用'|'指定宽度
                                int k;
                                String name;
                                if ((k = body.indexOf("|")) == -1) {
                                    name = body.substring(1);
                                } else {
                                    name = body.substring(1, k);
                                }
                                h = 24;
                                width = 0;
                                AnimatedEmoticon anim = SpriteFactory.getEmoticon(name);
                                if (k == -1) {
                                    if (anim != null) {
                                        width = anim.frameWidth;
                                    } else {
                                        width = 32;
                                    }
                                } else {
                                    try {
                                        width = Integer.parseInt(body.substring(k + 1));
                                    } catch (NumberFormatException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                entity = "\u0010" + width + "\u0011" + name;
                            }
                        }
                        if (entity != null) {
                            if (lineHeight < h) {
                                lineHeight = h;
                            }
                            if (textWidth + width >= wrapWidth && textWidth != 0) {
                                break;
                            }
                            f.append('\t');
                            f.append(entity);
                            f.append('\t');
                            textWidth += width;
                        }
                    }
                    id = close;
                } else {
                    id = text.length();
                }
            } else if (letter == '\u0018') {
                //剩余文本原样附加
                f.append('\t');
                f.append(text.substring(id));
                id++;
                break;
            } else if (letter == '\u001a') {
                //在此截断
                id++;
                break;
            } else if (letter == '\u0014') {
            	//描边开始，后跟描边颜色字符
                f.append('\t');
                f.append('\u0014');
                f.append('\t');
                try {
                    if (!outlineParsed) {
                        id++;
                        outlineColor = text.charAt(id);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                outlineParsed = true;
            } else if (letter == '\u0016') {
            	//闪烁开始，后跟两个颜色字符
                f.append('\t');
                f.append('\u0016');
                f.append('\t');
                try {
                    if (!blinkParsed) {
                        id++;
                        blinkColorA = text.charAt(id);
                        id++;
                        blinkColorB = text.charAt(id);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                blinkParsed = true;
            } else if (letter == '\u0017') {
            	//结束描边与闪烁
                f.append('\t');
                f.append('\u0017');
                f.append('\t');
                blinkParsed = false;
                outlineParsed = false;
            } else {
                int width;
                if (letter >= ' ') {
                    width = Display2.font.charWidth(letter);
                } else {
                    width = 0;
                }
                if (textWidth + width > wrapWidth) {
                    break;
                }
                textWidth += width;
                f.append(letter);
            }
        }
        f.append('\t');
        formatted = f.toString();
        return id;
    }
    
    //描画 文本标签条目
    public final void drawText(Graphics graphics, int color, int index_x, int index_y, boolean scroll) {
        int x = index_x;
        if (animState == 1) {
            graphics.setClip(index_x, index_y, revealWidth, lineHeight);
        } else if (animState == 2) {
            graphics.setClip(0, 0, 0, 0);
        } else {
            if (clipWidth == 0) {
                clipWidth = textWidth;
            }
            graphics.setClip(x, 0, clipWidth, Display2.screenHeight);
        }
        int i = 0;
        int l = index_x + scrollOffset;
        if (animState == 0) {
            revealWidth = 1000;
        } else if (animState == 1) {
            //逐步展开文字
            if (revealWidth < textWidth) {
                revealWidth += revealStep;
            } else {
                animState = 0;
            }
        }
        int j;
        for (; (j = formatted.indexOf('\t', i)) >= i; i = j + 1) {
            int m = index_y;
            if (j > i) {
                String token;
                char cycle;
                if ((cycle = (token = formatted.substring(i, j)).charAt(0)) == '\u001b') {
                    color = colorOf(token.charAt(1));
                } else if (cycle == '\u0003') {
                    Image image;
                    if (Display2.images != null && (image = (Image) Display2.images.get(token.substring(1))) != null) {
                        if (animState == 0) {
                            graphics.setClip(x, index_y, clipWidth, lineHeight);
                        }
                        int y = m + (lineHeight / 2 - image.getHeight() / 2);
                        if (x + revealWidth >= l) {
                            graphics.drawImage(image, l, y, 20);
                        }
                        l += image.getWidth();
                    }
                } else if (cycle == '\u0001') {
                    if (animState == 0) {
                        graphics.setClip(x, index_y, clipWidth, lineHeight);
                    }
                    int y = m + (lineHeight / 2 - 9);
                    int length = token.indexOf("\u0007");
                    if (x + revealWidth >= l) {
                        Display2.instance.drawIcon(graphics, l, y, Integer.parseInt(token.substring(1, length == -1 ? token.length() : length)), true);
                    }
                    if (length != -1) {
                        String scpar = token.substring(length + 1);
                        //在图标右下角绘制数字参数，'n'结束，'?'跳过
                        for (int getlen = 0; getlen < scpar.length() && scpar.charAt(getlen) != 'n'; getlen++) {
                            if (scpar.charAt(getlen) != '?' && x + revealWidth >= l) {
                                graphics.setClip(x, 0, Display2.screenWidth, Display2.screenHeight);
                                Display2.instance.drawDigit(graphics, l + 18 - scpar.length() * 7 + getlen * 7, y + 8, scpar.charAt(getlen) - '0');
                            }
                        }
                    }

                    l += 18;
                } else if (cycle == '\u0005') {
                    int y = m + (lineHeight / 2 - 10);
                    int prev = 0;
                    for (int k = token.indexOf(6, 1); k != -1; k = token.indexOf(6, prev + 1)) {
                        if (x + revealWidth >= l) {
                            Display2.instance.drawPart(graphics, l, y, Integer.parseInt(token.substring(prev + 1, k)), x + 1, clipWidth);
                        }
                        prev = k;
                    }
                    String pars = token.substring(token.indexOf("\u0007") + 1);
                    //在图标右下角绘制数字参数，'n'结束，'?'跳过
                    for (int n = 0; n < pars.length() && pars.charAt(n) != 'n'; n++) {
                        if (pars.charAt(n) != '?' && x + revealWidth >= l) {
                            graphics.setClip(x, 0, Display2.screenWidth, Display2.screenHeight);
                            Display2.instance.drawDigit(graphics, l + 18 - pars.length() * 7 + n * 7, y + 8, pars.charAt(n) - '0');
                        }
                    }

                    l += 18;
                } else if (cycle == '\u0002') {
                    int y = m + (lineHeight / 2 - 5);
                    if (x + revealWidth >= l) {
                        Display2.instance.drawSmallIcon(graphics, l, y, Integer.parseInt(token.substring(1)));
                    }
                    l += 10;
                } else if (cycle == '\u0004' || cycle == '\u0010') {
                    int y = m + (lineHeight / 2 - 12);
                    int length;
                    if (cycle == '\u0010') {
                        length = Integer.parseInt(token.substring(1, token.indexOf("\u0011")));
                        Display2.drawAnimation(graphics, l, y, token.substring(token.indexOf("\u0011") + 1), x, clipWidth, x + revealWidth >= l, length);
                    } else {
                        length = Display2.drawAnimation(graphics, l, y, token.substring(1), x, clipWidth, x + revealWidth >= l, 0);
                    }
                    l += length;
                } else if (cycle == '\u0018') {
                    break;
                } else if (cycle == '\u0014') {
                    outlineOn = true;
                } else if (cycle == '\u0016') {
                    blinkOn = true;
                } else if (cycle == '\u0017') {
                    outlineOn = false;
                    blinkOn = false;
                } else {
                    if (animState == 0) {
                        graphics.setClip(x, index_y, clipWidth, 128);
                    }
                    if (animState == 1) {
                        graphics.setClip(x, index_y, revealWidth, lineHeight);
                    }
                    int y = m + (lineHeight / 2 - Display2.fontHeight / 2);
                    if (outlineOn) {
                        graphics.setColor(colorOf(outlineColor));//描边
                        graphics.drawString(token, l + 1, y, 20);
                        graphics.drawString(token, l - 1, y, 20);
                        graphics.drawString(token, l, y + 1, 20);
                        graphics.drawString(token, l, y - 1, 20);
                    } else if (!noShadow) {
                        graphics.setColor(0x000000);//没手动指定不阴影时阴影
                        graphics.drawString(token, l + 1, y + 1, 20);
                    }
                    if (blinkOn) {
                        if ((Display2.frameCount % 4) < 2) {
                            graphics.setColor(colorOf(blinkColorA));
                        } else {
                            graphics.setColor(colorOf(blinkColorB));
                        }
                    } else {
                        graphics.setColor(color);
                    }
                    graphics.drawString(token, l, y, 20);
                    l += Display2.font.stringWidth(token);
                }

            }
        }

        if (scroll) {
            if (scrollTicks < 13) {
                scrollTicks++;
            } else if (scrollOffset > clipWidth - textWidth) {
                scrollOffset -= 8;
            } else if (scrollTicks < 13 + 13) {
                scrollTicks++;
            } else {
                scrollTicks = 0;
                scrollOffset = 0;
            }
        } else {
            scrollOffset = 0;
            scrollTicks = 0;
        }
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);

    }
}
