/*
 * Runs the logon front end: a five-item start menu over falling particles, a role list and a role
 * creation screen, switched by the static mode (0 start menu, 80 role list, 60 role creation, with
 * 110 drawn and tapped like 60). handleKey and handlePointer move selection or roleIndex and push
 * command strings to Display2.messageQueue or Display2.sendCommand. Server replies come back
 * through status, which passes each string to handleMessage and drops the handled ones. Server
 * choice reads area descriptions from settings: chooseServer either draws a weighted random server
 * and line, or finds the stored city's area and queues a line menu through queueLineCommands and
 * sortLineCodes. mode, selection, line, serverName and lineCodes are static, so they outlive an
 * instance and are shared by the whole class.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogonScreen implements Element {
   /**
    * Current screen: 0 start menu, 60 role creation, 80 role list; paint and handlePointer treat
    * 110 the same as 60.
    */
   static int mode;
   /**
    * Eight images loaded as cover0 to cover7: index 0 is the background, 1 a particle strip of
    * 11-pixel frames, 3 an 18-pixel cursor strip, 4 to 7 the menu layers.
    */
   private Image[] images;
   // Each particle: remaining steps, frame, x, y, horizontal speed.
   private int[][] particles;
   /**
    * True only until the first start-menu frame is painted, so the first particles spread over the
    * whole screen and later respawns appear in a small area near the top-left.
    */
   private boolean scatterParticles = true;
   /**
    * Set by the constructor when the stored account setting exists and its first character is not
    * 31; it changes the start-menu layers and the text shown for item 0.
    */
   private boolean hasAccount = false;
   /**
    * Start-menu item from 0 to 4; keys wrap it at both ends.
    */
   private static int selection;
   /**
    * Up to three role icons, filled in order by addIcon and kept parallel to roleEntries.
    */
   private AnimatedEmoticon[] roleIcons;
   /**
    * Role list tokens as received; the name is the part after the first ':', and the icon name
    * sits between index 3 and that ':'.
    */
   private String[] roleEntries;
   /**
    * Number of slots shown in mode 80: the received roles plus one free slot, capped at 3.
    */
   private int roleCount;
   private int roleIndex;
   /**
    * imageName of the icon confirmed on the creation screen; it is sent with the typed name in the
    * create command.
    */
   private String chosenIcon;
   private String roleName;
   private String roleList;
   /**
    * When set, confirming an icon sends it at once, resets mode to 0 and sets Display2.state to 60
    * instead of asking for a name.
    */
   private boolean directCreate;
   /**
    * Cycles from 0 to 15, one step per paint outside the widget-only path.
    */
   private int tick;
   /**
    * Part of the Display2 version before the first dot, drawn at the top right.
    */
   private String version;
   /**
    * Index of the last tapped item; tapping the same item again confirms it as if the soft key -6
    * were pressed.
    */
   private int lastTouched = 0;
   /**
    * Set to 2 by selectM and to 1 by selectW before login starts.
    */
   static int gender = 1;
   /**
    * True after credentials arrive in a "<logon" reply; it changes how finish_getua and selectLine
    * continue.
    */
   private static boolean manualLogon;
   /**
    * Counts down from 8 to 0, one per start-menu frame; the menu x is 127 - 30 * slideFrames, so
    * it slides from -113 to 127, and the cursor appears only at 0.
    */
   private int slideFrames = 8;
   /**
    * 1-based line number; selectLine also encodes it into the fourth character of Display2.cityId.
    */
   static int line;
   static String serverName;
   private Random random = new Random();
   /**
    * One digit per line of the chosen entry; sortLineCodes rewrites it in ascending order.
    */
   static String lineCodes;
   /**
    * Comma-separated code strings from the area's "(line:" parameter, one per server entry.
    */
   static String lineTable;
   private static String[] lineStatusNames;
   private static char[] lineMarks;

   public LogonScreen() {
      // The version string must contain a dot, or substring(0, -1) throws.
      if(this.version == null) {
         String fullVersion = Display2.getVersion(null);
         int dot = fullVersion.indexOf(".");
         this.version = fullVersion.substring(0, dot);
      }

      Display2.lastId = Display2.getSetting("lastID");
      ProfileScreen.reset();
      if(this.images == null) {
         this.images = new Image[8];

         for(int k = 0; k < 8; ++k) {
            this.images[k] = Display2.loadImage("cover" + k);
         }
      }

      this.particles = new int[30][5];
      String account;
      // A stored value whose first character is 31 counts as no account.
      if((account = Display2.getSetting("")) != null && account.charAt(0) != 31) {
         this.hasAccount = true;
      }

      this.roleIcons = new AnimatedEmoticon[3];
      // mode and selection are static, so a new screen must reset them or it would open where the
      // previous instance left off.
      mode = 0;
      selection = 0;
   }

   public final int handleKey(int keyCode) {
      // Every key, handled or not, returns -1000.
      if(keyCode == -1000) {
         return -1000;
      } else {
         // Action 1 or 2 moves back, 5 or 6 moves forward, 8 or soft key -6 confirms, and -7 is
         // the other soft key.
         int action = Display2.keyAction(keyCode);
         if(mode == 0) {
            if(action == 2 || action == 1) {
               --selection;
               if(selection < 0) {
                  selection = 4;
               }
            } else if(action != 5 && action != 6) {
               if(action == 8 || keyCode == -6) {
                  // Item 0 queues an info message with the stored account and the connection type.
                  if(selection == 0) {
                     Display2.cityId = null;
                     StringBuffer text = new StringBuffer("");
                     if(this.hasAccount) {
                        text.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
                        text.append(Display2.getSetting(""));
                        text.append("");
                        text.append(Display2.getSetting(""));
                        text.append("");
                     }

                     Display2.setSetting("", Display2.getSetting(""));
                     Display2.setSetting("", Display2.getSetting(""));
                     text.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
                     String[] connectionNames = new String[]{"", "", "", ""};
                     // An out-of-range connectionType is reset to 2 before it indexes the four
                     // connection names, so the lookup cannot run past the array.
                     if(Display2.connectionType < 0 || Display2.connectionType > 3) {
                        Display2.connectionType = 2;
                     }

                     text.append(connectionNames[Display2.connectionType]);
                     text.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
                     Display2.messageQueue.addElement(text.toString());
                  } else if(selection == 1) {
                     Display2.cityId = null;
                     String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u5e10\u53f7";
                     String user = Display2.getSetting("");
                     String password = Display2.getSetting("");
                     String input;
                     if(user != null && user.charAt(0) != 31) {
                        input = prompt + "" + user + "" + password;
                     } else {
                        input = prompt + "";
                     }

                     Display2.messageQueue.addElement(input + "");
                  } else if(selection == 2) {
                     byte[] data = Display2.readResource("");
                     Display2.decodeBytes(data, (byte)data.length);

                     try {
                        Display2.mainScreen.processCommand("" + (new String(data, "UTF-8")).trim());
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else if(selection == 3) {
                     String command = "" + Display2.connectionType + ")(x:\u001b<setting)>\u001b9\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528";
                     String[] options = new String[]{"", "", "", "", ""};

                     for(int k = 0; k < options.length; ++k) {
                        command = command + "|[" + k + "" + options[k];
                     }

                     Display2.mainScreen.processCommand(command);
                  } else if(selection == 4) {
                     // Item 4 only raises the quit flag; the main loop acts on it.
                     Display2.quitRequested = true;
                  }
               }
            } else {
               ++selection;
               if(selection > 4) {
                  selection = 0;
               }
            }
         } else if(mode == 60) {
            // The creation screen has exactly two icons, so left or right flips roleIndex between
            // 0 and 1.
            if(action == 2 || action == 5) {
               this.roleIndex = 1 - this.roleIndex;
            } else if(keyCode == -7) {
               // The back key returns to the role list only if one has been received.
               if(this.roleList != null) {
                  this.showRoleList(this.roleList);
               }
            } else if(keyCode == -6 || action == 8) {
               this.chosenIcon = this.roleIcons[this.roleIndex].imageName;
               if(this.directCreate) {
                  Display2.sendCommand(this.chosenIcon);
                  mode = 0;
                  Display2.state = 60;
               } else {
                  // Without directCreate a plain command is sent; the "<name" reply then sends the
                  // create command.
                  Display2.sendCommand("");
               }
            }
         } else if(mode == 80) {
            // Left and right wrap within roleCount, for example from 0 back to roleCount - 1.
            if(action == 2) {
               --this.roleIndex;
               if(this.roleIndex < 0) {
                  this.roleIndex = this.roleCount - 1;
               }
            } else if(action == 5) {
               ++this.roleIndex;
               if(this.roleIndex >= this.roleCount) {
                  this.roleIndex = 0;
               }
            } else if(keyCode == -7) {
               // Going back clears the typed text and cursor before the start menu returns.
               Display2.inputText = "";
               Display2.cursorIndex = 0;
               mode = 0;
            } else if(keyCode == -6 || action == 8) {
               // A filled slot is saved as lastID and opens a menu numbered roleIndex + 1; an
               // empty slot opens the creation screen.
               if(this.roleEntries[this.roleIndex] != null && !this.roleEntries[this.roleIndex].equals("")) {
                  Display2.saveSetting("lastID", this.roleEntries[this.roleIndex]);
                  mode = 80;
                  Display2.messageQueue.addElement("<menu(s)(nonum)(g:a)(c)>|[sel  " + (this.roleIndex + 1) + "" + (this.roleIndex + 1) + "");
               } else {
                  this.showCreateRole();
               }
            }
         }

         return -1000;
      }
   }

   public final int[] handlePointer(int[] point) {
      // A non-null point is a tap; null means a possible long press held in
      // Display2.pressedPointer.
      if(point != null) {
         if(mode == 0) {
            if(Display2.hitTest(point, 180, 210, 180, 310)) {
               // The row is (y - 210) / 20, so a tap at y 255 picks item 2; larger rows are capped
               // at 4.
               selection = (point[1] - 210) / 20;
               if(selection > 4) {
                  selection = 4;
               }

               if(this.lastTouched != selection) {
                  this.lastTouched = selection;
               } else {
                  this.handleKey(-6);
               }
            }

            // In mode 0 the soft key areas below are not checked.
            return null;
         }

         // Modes 60 and 110 test two fixed slots at thirds of the width; mode 80 tests roleCount
         // slots spaced screenWidth / (roleCount + 1), the same as paint. For width 240 and 3
         // roles, slot centres are 60, 120 and 180, each hit area starting 20 left of centre and
         // 40 wide.
         if(mode != 60 && mode != 110) {
            if(mode == 80) {
               int k = 0;

               while(k < this.roleCount) {
                  if(Display2.hitTest(point, Display2.screenWidth / (this.roleCount + 1) * (k + 1) - 20, Display2.screenHeight / 2 - Display2.screenHeight * 3 / 10, 40, 100)) {
                     this.roleIndex = k;
                     if(this.lastTouched == k) {
                        this.handleKey(-6);
                     } else {
                        this.lastTouched = k;
                     }
                  }

                  ++k;
               }
            }
         } else {
            for(int k = 0; k < 2; ++k) {
               if(Display2.hitTest(point, Display2.screenWidth / 3 * (k + 1) - 20, Display2.screenHeight / 2 - Display2.screenHeight * 3 / 10, 40, 100)) {
                  this.roleIndex = k;
                  if(this.lastTouched == k) {
                     this.handleKey(-6);
                  } else {
                     this.lastTouched = k;
                  }
               }
            }
         }

         // Soft key taps are mapped to -6 and -7 so they share the keypad paths.
         if(Display2.hitLeftSoftKey(point)) {
            this.handleKey(-6);
         } else if(Display2.hitRightSoftKey(point)) {
            this.handleKey(-7);
         }

         return null;
      } else if(Display2.pressedPointer != null) {
         if(mode == 0) {
            // A press held in this area for more than 7 ticks with no widget open confirms the
            // current item once; clearing pressedPointer and holdTicks stops it firing again on
            // the next frame.
            if(Display2.hitTest(Display2.pressedPointer, 3, 180, 82, 315) && Display2.holdTicks > 7 && Display2.mainScreen.widgets.size() == 0) {
               this.handleKey(-6);
               Display2.pressedPointer = null;
               Display2.holdTicks = 0;
            }
         }

         return null;
      }

      return point;
   }

   /**
    * Walks the queue, giving each String message to handleMessage and skipping array elements.
    */
   public final byte status(Vector messages) {
      int index = 0;

      byte result;
      for(result = 0; index < messages.size(); result = 0) {
         Object message = messages.elementAt(index);
         if(!message.getClass().isArray()) {
            result = this.handleMessage((String)message);
         }

         // A handled message is removed without advancing index, since the next element shifts
         // into its place; index moves only past messages left in the queue.
         if(result == 0) {
            ++index;
         } else {
            if(messages.size() > index) {
               messages.removeElementAt(index);
            }

            // A negative result ends the scan; otherwise result is reset each pass, so a full scan
            // returns 0.
            if(result < 0) {
               return result;
            }
         }
      }

      return result;
   }

   private byte handleMessage(String message) {
      String first;
      String second;
      // "back" resets the start menu and is removed.
      if(!message.startsWith("back")) {
         // When both stored settings exist, the last cityID, server and line are restored and a
         // menu offering the last server is queued; a missing or non-numeric line queues the
         // fallback message. Otherwise the widgets are cleared, a prompt box is added and
         // fetchClientUa is started.
         if(message.startsWith("setted")) {
            manualLogon = false;
            first = Display2.getSetting("");
            second = Display2.getSetting("");
            if(first != null && second != null) {
               try {
                  Display2.cityId = Display2.getSetting("cityID");
                  serverName = Display2.getSetting("server");
                  line = Integer.parseInt(Display2.getSetting("line"));
                  Display2.messageQueue.addElement("<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684" + serverName + line + "");
               } catch (Exception e) {
                  Display2.messageQueue.addElement("");
               }
            } else {
               Display2.mainScreen.popupShown = false;
               Display2.mainScreen.widgets.removeAllElements();
               MapTransition.transitionActive = false;
               Display2.mainScreen.addPromptBox("");
               // The prompt box just added must be a MenuScreen and be the first widget, or this
               // cast fails.
               MenuScreen menu = (MenuScreen)Display2.mainScreen.widgets.firstElement();
               menu.menuEntries = null;
               MainScreen.fetchClientUa(0, null);
               Display2.state = 60;
            }

            return 1;
         } else if(message.startsWith("<logon")) {
            int separator;
            // The reply is "<logon", then the user, char 30, then the password; both parts are
            // stored even if empty.
            if((separator = message.indexOf(30)) == -1) {
               mode = 0;
            } else {
               first = message.substring(6, separator);
               second = message.substring(separator + 1);
               Display2.setSetting("", first);
               Display2.setSetting("", second);
               // Only with both parts non-empty does login go on with "<getua>0"; otherwise the
               // start menu returns.
               if(first.length() != 0 && second.length() != 0) {
                  manualLogon = true;
                  Display2.messageQueue.addElement("<getua>0");
                  Display2.state = 60;
               } else {
                  mode = 0;
               }
            }

            return 1;
         } else if(message.startsWith("<r>charset")) {
            // The role list arrives in a "<r>charset" reply; state -1 keeps the screen in charge
            // of input.
            this.showRoleList(message);
            Display2.state = -1;
            return 1;
         } else {
            String borough;
            if(message.startsWith("<r>finish_getua")) {
               // A known city id chooses its area's lines, a manual logon queues the stored
               // borough text, and otherwise a random server is chosen and its line selected at
               // once.
               if(Display2.cityId != null) {
                  this.chooseServer(Display2.getSetting("borough"), Display2.cityId);
               } else if(manualLogon) {
                  borough = Display2.getSetting("borough");
                  Display2.messageQueue.addElement(borough);
               } else {
                  this.chooseServer(Display2.getSetting("borough"), null);
                  Display2.sendCommand("\u001bselectLine" + line);
               }

               return 1;
            } else if(message.startsWith("<r>create")) {
               this.showCreateRole();
               Display2.state = -1;
               if(message.indexOf("") > 0) {
                  this.directCreate = true;
               }

               return 1;
            } else if(message.startsWith("<name")) {
               // The text after the 5-character prefix is the role name; an empty name opens the
               // creation screen again.
               if(message.length() > 5) {
                  this.roleName = message.substring(5);
                  Display2.sendCommand("<create>" + this.chosenIcon + ":" + this.roleName);
                  mode = 60;
                  Display2.state = 60;
               } else {
                  this.showCreateRole();
               }

               return 1;
            } else if(message.startsWith("<r>cnt")) {
               Display2.state = -1;
               return 1;
            } else if(message.startsWith("selectM")) {
               gender = 2;
               Display2.startLogin();
               return 1;
            } else if(message.startsWith("selectW")) {
               gender = 1;
               Display2.startLogin();
               return 1;
            } else if(message.startsWith("sendData1")) {
               Display2.startLogin();
               return 1;
            } else if(message.startsWith("sendData2")) {
               Display2.startLogin();
               return 1;
            } else if(message.startsWith("selectLine")) {
               line = Integer.parseInt(message.substring(10));
               char lineChar;
               if(line > 9) {
                  lineChar = (char)(97 + line - 10);
               } else {
                  lineChar = (char)(48 + line);
               }

               char[] cityChars = Display2.cityId.toCharArray();
               cityChars[3] = lineChar;
               Display2.cityId = new String(cityChars);
               borough = Display2.getSetting("");
               String password = Display2.getSetting("");
               // Without a manual logon and with a stored credential missing, a message naming the
               // server and line is queued; otherwise login starts.
               if(!manualLogon && (borough == null || password == null)) {
                  Display2.messageQueue.addElement("" + serverName + line + "");
               } else {
                  Display2.startLogin();
               }

               return 1;
            } else if(message.startsWith("updateLine")) {
               MainScreen.fetchClientUa(0, null);
               Display2.state = 1;
               return 0;
            } else {
               // Unknown messages return 0 and stay queued for other handlers.
               return 0;
            }
         }
      } else {
         selection = 0;
         mode = 0;
         return 1;
      }
   }

   /**
    * Puts the icon in the first empty slot; when all three are filled it is dropped.
    */
   private void addIcon(String name) {
      AnimatedEmoticon icon = SpriteFactory.getEmoticon(name);

      for(int k = 0; k < this.roleIcons.length; ++k) {
         if(this.roleIcons[k] == null) {
            this.roleIcons[k] = icon;
            break;
         }
      }

   }

   /**
    * Resets both arrays and loads the two fixed icons "54" and "53"; roleCount is left as it was,
    * since mode 60 always shows two slots.
    */
   private void showCreateRole() {
      this.roleIcons = new AnimatedEmoticon[3];
      this.roleEntries = new String[3];
      this.addIcon("54");
      this.addIcon("53");
      this.roleEntries[0] = "";
      this.roleEntries[1] = "";
      this.roleIndex = 0;
      mode = 60;
   }

   private void showRoleList(String list) {
      this.roleList = list;
      this.roleEntries = new String[3];
      this.roleIcons = new AnimatedEmoticon[3];
      int count = 0;
      // Each token from the "|[" list becomes an entry, and its icon name is read from index 3 up
      // to its first ':'.
      Display2.instance.tokenize(list, 11, "|[");

      String entry;
      while((entry = Display2.instance.nextToken()) != null) {
         this.roleEntries[count] = entry;
         this.addIcon(entry.substring(3, entry.indexOf(":")));
         ++count;
      }

      // With fewer than three roles a free slot with icon "22" is added, counted in roleCount, and
      // confirming it opens the creation screen.
      if(count >= 3) {
         this.roleCount = 3;
      } else {
         this.roleCount = count + 1;
         this.roleEntries[count] = "";
         this.addIcon("22");
      }

      this.roleIndex = 0;
      mode = 80;
   }

   public final void paint(Graphics graphics) {
      // While a widget is open, only the background is drawn, except in mode 80.
      if(Display2.mainScreen.widgets.size() > 0 && mode != 80) {
         this.paintBackground(graphics);
      } else {
         if(this.tick < 15) {
            ++this.tick;
         } else {
            this.tick = 0;
         }

         graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
         if(mode == 0) {
            if(this.slideFrames > 0) {
               --this.slideFrames;
            }

            int menuX = 127 - 30 * this.slideFrames;
            graphics.drawImage(this.images[0], 0, 0, 20);
            if(this.slideFrames == 0) {
               // The cursor row is y 130 + selection * 17; the 18-pixel clip shows one frame of
               // the cursor strip, chosen by frameCount % 3, so frameCount 7 draws frame 1 at x
               // 107 - 18.
               graphics.drawImage(this.images[2], 127, 130 + selection * 17, 20);
               graphics.setClip(107, 124 + selection * 17, 18, 18);
               graphics.drawImage(this.images[3], 107 - Display2.frameCount % 3 * 18, 124 + selection * 17, 20);
            }

            // Without an account, layer 4 is clipped from y 141 down, then layer 7 for item 0, or
            // layer 6 plus layer 5 clipped to the selected 17-pixel row.
            if(!this.hasAccount) {
               graphics.setClip(0, 141, Display2.screenWidth, Display2.screenHeight);
               graphics.drawImage(this.images[4], menuX, 124, 20);
               graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
               if(selection == 0) {
                  graphics.drawImage(this.images[7], menuX, 123, 20);
               } else {
                  graphics.drawImage(this.images[6], menuX, 123, 20);
                  graphics.setClip(0, 123 + selection * 17, Display2.screenWidth, 17);
                  graphics.drawImage(this.images[5], menuX, 124, 20);
               }
            } else {
               graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
               // With an account, layer 4 is drawn whole and layer 5 only shows in the selected
               // row.
               graphics.drawImage(this.images[4], menuX, 124, 20);
               graphics.setClip(0, 123 + selection * 17, Display2.screenWidth, 17);
               graphics.drawImage(this.images[5], menuX, 124, 20);
               graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            }

            for(int k = 0; k < this.particles.length; ++k) {
               // A step count of 0 marks a free particle, which gets a new step count, frame and
               // horizontal speed from Display2.random.
               if(this.particles[k][0] == 0) {
                  this.particles[k][0] = Display2.random(6, 10);
                  this.particles[k][1] = Display2.random(0, 4);
                  this.particles[k][4] = Display2.random(-3, 10);
                  if(this.scatterParticles) {
                     this.particles[k][2] = 0 + Display2.random(0, Display2.screenWidth);
                     this.particles[k][3] = 0 + Display2.random(0, Display2.screenHeight);
                  } else {
                     this.particles[k][2] = 0 + Display2.random(30, 60);
                     this.particles[k][3] = 0 + Display2.random(0, 20);
                  }
               }

               // While steps remain the particle drifts by its speed; on the last step it draws a
               // new step count and speed, so it moves sideways in segments and falls every frame.
               if(this.particles[k][0] > 1) {
                  this.particles[k][2] += this.particles[k][4];
                  --this.particles[k][0];
               } else {
                  this.particles[k][0] = Display2.random(6, 10);
                  this.particles[k][4] = Display2.random(-3, 10);
               }

               this.particles[k][3] += Display2.random(1, 5);
               // The 11-by-10 clip with the strip shifted left by frame * 11 shows a single
               // particle frame.
               graphics.setClip(this.particles[k][2], this.particles[k][3], 11, 10);
               graphics.drawImage(this.images[1], this.particles[k][2] - this.particles[k][1] * 11, this.particles[k][3], 20);
               // A particle below the screen gets step count 0 and respawns on the next frame.
               if(this.particles[k][3] > Display2.screenHeight) {
                  this.particles[k][0] = 0;
               }
            }

            if(this.scatterParticles) {
               this.scatterParticles = false;
            }

            Display2.drawText(graphics, Display2.screenWidth - 3, 2, "" + this.version, 16777215, 24);
         } else {
            this.paintBackground(graphics);
            if(mode == 60 || mode == 110) {
               // The panel top is height / 2 - 3 * height / 10, for example 64 when the height is
               // 320; the title bar sits 30 pixels above it.
               int top = Display2.screenHeight / 2 - Display2.screenHeight * 3 / 10;
               Display2.instance.drawPanel(graphics, 3, top - 30, Display2.screenWidth - 6, 28);
               Display2.drawText(graphics, Display2.screenWidth / 2, top - 22, "", 16777215, 17);
               Display2.instance.drawArrow(graphics, Display2.screenWidth / 2 - Display2.fontWidth / 2 * 3 - 16, top - 22, 0);
               Display2.instance.drawArrow(graphics, Display2.screenWidth / 2 + Display2.fontWidth / 2 * 3, top - 22, 0);
               graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
               graphics.setColor(0);
               graphics.fillRect(3, top, Display2.screenWidth - 6, Display2.screenHeight * 3 / 5);
               Display2.instance.drawPanel(graphics, 3, top, Display2.screenWidth - 6, Display2.screenHeight * 3 / 5);

               for(int k = 0; k < 2; ++k) {
                  // The selected slot shows the backdrop, icon frame variant 1 and its entry;
                  // other slots draw the emoticon numbered 7 above the icon's own number.
                  if(k == this.roleIndex) {
                     graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                     graphics.drawImage(Display2.loadImage("charback"), Display2.screenWidth / 3 * (k + 1), top + 1, 17);
                     this.roleIcons[k].drawFrame(graphics, Display2.screenWidth / 3 * (k + 1) - 8, top + 85, 1, Display2.frameCount / 2);
                     Display2.drawText(graphics, Display2.screenWidth / 3 * (k + 1), top + 95, this.roleEntries[k], 16777215, 17);
                  } else {
                     SpriteFactory.getEmoticon("" + (Integer.parseInt(this.roleIcons[k].imageName) + 7) + "").drawFrame(graphics, Display2.screenWidth / 3 * (k + 1) - 8, top + 85, 0, Display2.frameCount / 2);
                  }
               }

               Display2.buttonIndexA = 34;
               Display2.buttonIndexB = 35;
               // The right soft key label is shown only when a role list exists, the same
               // condition handleKey checks for -7.
               if(this.roleList == null) {
                  Display2.instance.drawSoftKeys(graphics, "", null, false);
               } else {
                  Display2.instance.drawSoftKeys(graphics, "", "", false);
               }
            } else if(mode == 80) {
               int top = Display2.screenHeight / 2 - Display2.screenHeight * 3 / 10;
               Display2.instance.drawPanel(graphics, 3, top - 30, Display2.screenWidth - 6, 28);
               Display2.drawText(graphics, Display2.screenWidth / 2, top - 22, "", 16777215, 17);
               Display2.instance.drawArrow(graphics, Display2.screenWidth / 2 - Display2.fontWidth / 2 * 3 - 16, top - 22, 0);
               Display2.instance.drawArrow(graphics, Display2.screenWidth / 2 + Display2.fontWidth / 2 * 3, top - 22, 0);
               graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
               graphics.setColor(0);
               graphics.fillRect(3, top, Display2.screenWidth - 6, Display2.screenHeight * 3 / 5);
               Display2.instance.drawPanel(graphics, 3, top, Display2.screenWidth - 6, Display2.screenHeight * 3 / 5);

               for(int k = 0; k < this.roleCount; ++k) {
                  String entry;
                  if((entry = this.roleEntries[k]) != null) {
                     // The part after the first ':' is shown as the role name.
                     String name = entry.substring(entry.indexOf(":") + 1);
                     if(k == this.roleIndex) {
                        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                        graphics.drawImage(Display2.loadImage("charback"), Display2.screenWidth / (this.roleCount + 1) * (k + 1), top + 1, 17);
                        if(name.equals("")) {
                           this.roleIcons[k].drawFrame(graphics, Display2.screenWidth / (this.roleCount + 1) * (k + 1) - 8, top + 85, 0, Display2.frameCount / 2);
                        } else {
                           this.roleIcons[k].drawFrame(graphics, Display2.screenWidth / (this.roleCount + 1) * (k + 1) - 8, top + 85, 1, Display2.frameCount / 2);
                        }

                        Display2.drawText(graphics, Display2.screenWidth / (this.roleCount + 1) * (k + 1), top + 95, name, 16777215, 17);
                     } else {
                        if(name.equals("")) {
                           // Unselected slots are drawn 5 pixels higher than the selected one, at
                           // top + 80.
                           this.roleIcons[k].drawFrame(graphics, Display2.screenWidth / (this.roleCount + 1) * (k + 1) - 8, top + 80, 0, Display2.frameCount / 2);
                        } else {
                           SpriteFactory.getEmoticon("" + (Integer.parseInt(this.roleIcons[k].imageName) + 7) + "").drawFrame(graphics, Display2.screenWidth / (this.roleCount + 1) * (k + 1) - 8, top + 80, 0, Display2.frameCount / 2);
                        }

                     }
                  }
               }

               Display2.buttonIndexA = 34;
               Display2.buttonIndexB = 35;
               Display2.instance.drawSoftKeys(graphics, "", "", false);
            }

         }
      }
   }

   /**
    * The background, the version text and a full-screen named image, drawn under every screen
    * except the start menu.
    */
   private void paintBackground(Graphics graphics) {
      graphics.drawImage(this.images[0], 0, 0, 20);
      Display2.drawText(graphics, Display2.screenWidth - 3, 2, "" + this.version, 16777215, 24);
      Display2.instance.drawNamedImage(graphics, "", 0, 0, Display2.screenWidth, Display2.screenHeight);
   }

   // Picks an index at random, weighted by the digits of the string.
   private int pickWeighted(String weights) {
      // Each character counts as a digit weight. For "302" the total is 5, so targets 0 to 2
      // return 0 and 3 to 4 return 2, and index 1 is never chosen; a total of 0 is made 1 so the
      // modulo cannot divide by zero.
      if(weights != null) {
         int total = 0;

         for(int k = 0; k < weights.length(); ++k) {
            total += weights.charAt(k) - 48;
         }

         if(total == 0) {
            total = 1;
         }

         // Math.abs keeps the remainder of a negative nextInt in the range 0 to total - 1.
         int target = Math.abs(this.random.nextInt() % total);
         int sum = 0;

         for(int k = 0; k < weights.length(); ++k) {
            if((sum += weights.charAt(k) - 48) > target) {
               return k;
            }
         }
      }

      // A null weight string, or a target not reached, gives index 0.
      return 0;
   }

   private static String pickEntry(String text, int index, int expectedCount) {
      String[] entries;
      // The text after the first '>' is split on "|["; if the first piece has ']' after index 0,
      // all pieces are entries, otherwise the first piece is a header and entries start at 1.
      if((entries = Display2.split(text.substring(text.indexOf(">") + 1), "|["))[0].indexOf(93) > 0) {
         // A count that does not match expectedCount gives null.
         if(expectedCount != entries.length) {
            return null;
         } else {
            return entries[index];
         }
      } else if(expectedCount != entries.length - 1) {
         return null;
      } else {
         return entries[index + 1];
      }
   }

   private static String extractParam(String text, String key) {
      int start = text.indexOf(key);
      int end = text.indexOf(")", start);
      // Gives null when the key is missing or nothing lies between it and the next ')'.
      if(start >= 0 && end > start + key.length()) {
         return text.substring(start + key.length(), end);
      } else {
         return null;
      }
   }

   private String resolveArea(String area) {
      String weights = extractParam(area, "");
      // The number of weights sets how many entries are expected; an entry of the marked form
      // names another area setting, taken from between index 1 and ']', which is resolved
      // recursively.
      String entry = pickEntry(area, this.pickWeighted(weights), weights.length());
      if(entry.startsWith("")) {
         return this.resolveArea(Display2.getSetting(entry.substring(1, entry.indexOf(93))));
      }

      return area;
   }

   private String findArea(String area, String cityId) {
      // The first three characters of cityId identify the area; a match after index 0 ends the
      // search.
      if(area.indexOf(cityId.substring(0, 3)) > 0) {
         return area;
      } else {
         Vector children = new Vector();
         int open;
         int close;
         // Collects each bracketed child key, then searches the child areas loaded from settings
         // depth first.
         for(int from = 0; (open = area.indexOf("", from)) >= 0 && (close = area.indexOf("]", open)) >= 0; from = close + 1) {
            children.addElement(area.substring(open + 1, close));
         }

         String[] childKeys = new String[children.size()];
         children.copyInto(childKeys);

         for(int k = 0; k < childKeys.length; ++k) {
            String found;
            if((found = this.findArea(Display2.getSetting(childKeys[k]), cityId)).indexOf(cityId.substring(0, 3)) > 0) {
               return found;
            }
         }

         // If no child contains the prefix, the area given is returned unchanged.
         return area;
      }
   }

   private void chooseServer(String borough, String cityId) {
      // With no city id, a weighted random server is taken from the resolved area.
      if(cityId == null) {
         String area = this.resolveArea(borough);
         String weights = extractParam(area, "");
         int choice = this.pickWeighted(weights);
         String entry = pickEntry(area, choice, weights.length());
         int bracket = entry.indexOf(93);
         // The entry reads as a city id from index 1 up to ']', followed by the server name.
         serverName = entry.substring(bracket + 1);
         Display2.cityId = entry.substring(1, bracket);
         String lines = extractParam(area, "(line:");
         // The chosen entry's line code string gives the line count, and line is picked from 1 to
         // that count; for codes "312" it is 1, 2 or 3.
         int lineCount = Display2.split(lines, ",")[choice].length();
         line = Math.abs(this.random.nextInt() % lineCount) + 1;
      } else {
         String area = this.findArea(borough, cityId);
         int start = area.indexOf("(line:");
         lineTable = area.substring(start + 6, area.indexOf(")", start));
         String[] entries = Display2.split(area, "|[");
         // Finds the entry whose text after its first character starts with the city prefix;
         // entryIndex stays 1 if none matches.
         String prefix = cityId.substring(0, 3);
         int entryIndex = 1;

         for(int k = 0; k < entries.length; ++k) {
            if(entries[k].substring(1).startsWith(prefix)) {
               entryIndex = k;
               break;
            }
         }

         // When the first piece is not an entry, the index is moved down one so it lines up with
         // the comma-separated list in lineTable.
         if(!entries[0].startsWith("|[")) {
            --entryIndex;
         }

         queueLineCommands(lineCodes = Display2.split(lineTable, ",")[entryIndex]);
      }
   }

   public static void queueLineCommands(String lineIds) {
      // Empty or null line codes mean there is no choice to offer, so login starts at once.
      if(lineIds != null && lineIds.length() != 0) {
         StringBuffer menu = new StringBuffer("");
         int[] lineNumbers = sortLineCodes();

         // lineIds only sets the item count; the code characters come from lineCodes after
         // sorting, so item k pairs sorted code k with the original line number lineNumbers[k],
         // and that digit indexes the mark and status name.
         for(int k = 0; k < lineIds.length(); ++k) {
            menu.append("|[\u001bselectLine" + lineNumbers[k] + "" + lineMarks[lineCodes.charAt(k) - 48] + lineNumbers[k] + "" + lineStatusNames[lineCodes.charAt(k) - 48] + ")");
         }

         menu.append("");
         Display2.messageQueue.addElement(menu.toString());
      } else {
         Display2.startLogin();
      }

   }

   // Sorts the line codes ascending and returns the 1-based line numbers in the sorted order.
   private static int[] sortLineCodes() {
      // Selection sort over the code characters, with 1-based line numbers swapped alongside. For
      // "201" the first pass gives "021" with numbers 2, 1, 3 and the second gives "012" with 2,
      // 3, 1.
      char[] codes = lineCodes.toCharArray();
      int[] numbers = new int[lineCodes.length()];

      for(int k = 0; k < numbers.length; ++k) {
         numbers[k] = k + 1;
      }

      int smallestNumber = 1;

      for(int k = 0; k < codes.length; ++k) {
         int smallestIndex = k;
         char smallest = codes[k];

         for(int m = k + 1; m < codes.length; ++m) {
            // Strict comparison keeps the earlier of two equal codes in place.
            if(codes[m] < smallest) {
               smallestIndex = m;
               smallestNumber = numbers[m];
               smallest = codes[m];
            }
         }

         if(smallestIndex != k) {
            char swapCode = codes[k];
            codes[k] = codes[smallestIndex];
            codes[smallestIndex] = swapCode;
            int swapNumber = numbers[k];
            numbers[k] = smallestNumber;
            numbers[smallestIndex] = swapNumber;
         }
      }

      // The sorted codes replace lineCodes, which queueLineCommands then reads.
      lineCodes = new String(codes);
      return numbers;
   }

   static {
      // Indexed by a line code digit minus '0' when the line menu is built.
      lineStatusNames = new String[]{"", "", "", "", ""};
      lineMarks = new char[]{};
   }
}
