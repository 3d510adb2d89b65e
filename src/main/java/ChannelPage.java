/*
 * Shows chat lines in channel tabs: tab 0 lists every line and each other tab lists only its
 * channel's lines. setData splits the channel set and allocates the per-tab arrays, addMessage
 * wraps incoming text into RichText lines and keeps at most 200, and paint draws the tabs and the
 * visible window. paint records lastVisible, visibleCount and the highlighted line's sender
 * fields, and handleKey reads them for scrolling, paging and the action menu, so paint must run
 * before keys are handled. Tab 0 matches the selection by each line's cachedY, the other tabs by
 * cachedX.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//观察频道页
public final class ChannelPage implements Element {

	//选中了哪个频道页
	static int selectedTab;
	/**
	 * Names and infos come from the "name,info" entries parsed in setData, one per tab.
	 */
	String[] channelNames;
	String[] channelInfos;
	private RichText infoLine=new RichText();
	/**
	 * Per tab, the message id of the highlighted line; every wrapped line of one message shares
	 * that id.
	 */
	int[] selectedIds;
	/**
	 * Per tab, the id the next message with a sender will receive, so maxIds minus 1 is the newest
	 * id.
	 */
	int[] maxIds;
	/**
	 * Per tab, the lowest id still held after addMessage trims old lines.
	 */
	private int[] minIds;
	/**
	 * Per tab, the index of the first line drawn.
	 */
	int[] scrollOffsets;
	/**
	 * Per-tab line lists; paint replaces entry 0 with allLines.
	 */
	Vector[] channelLines;
	/**
	 * Every line of every channel, capped at 200 by addMessage.
	 */
	Vector allLines=new Vector();
	
	ChannelPage()
	{
		// Clears the shared RichText parse flags so the info line is laid out from a known state.
		RichText.blinkParsed=false;
		RichText.outlineParsed=false;
		selectedTab=0;
		infoLine.clipWidth=Display2.screenWidth-25;	
		infoLine.layoutText("{info}<按左右翻页,按0换频道>{info}",0,1000,'1','1');
	}

	/**
	 * The tab strip is drawn above this y and the list starts here; paint mirrors it at the bottom
	 * to place the info bar.
	 */
	int listTop=Display2.fontHeight+15;
	private int listBottom;
	private boolean hasSelection;

	public final int handleKey(int keyCode) {
		int action=Display2.keyAction(keyCode);
		// '0' cycles through the tabs, wrapping from the last back to tab 0.
		if(keyCode=='0')
		{
			if(selectedTab<channelNames.length-1)
			{
				selectedTab++;
			} else {
				selectedTab=0;
			}
		}
		else if(keyCode==-7||keyCode=='#')
		{
			// Removing this page from the screen's widgets closes it.
			Display2.mainScreen.widgets.removeElement(this);
			Display2.mainScreen.pageMode=0;
		}
		//上
		if(action==1)
		{
			// Moves the selection one id up; if that id is not among the drawn lines, the move is
			// undone and the window scrolls up one line instead, which the clamp at the end of
			// this method keeps from going below zero.
			selectedIds[selectedTab]--;
			if(!isSelectionVisible())
			{
				selectedIds[selectedTab]++;
				scrollOffsets[selectedTab]--;
			}
		}
		//下
		else if(action==6)
		{
			// Down works the same way, but it scrolls only while lines remain below lastVisible
			// from the last paint.
			selectedIds[selectedTab]++;
			if(!isSelectionVisible())
			{
				selectedIds[selectedTab]--;
				if(lastVisible<channelLines[selectedTab].size()-1)
				{
					scrollOffsets[selectedTab]++;
				}
			}
		}
		//确定
		else if((action==8||keyCode==-6)
			&&hasSelection)
		{
			String selectMenu;
			// sourceName and targetName come from the line paint highlighted: its rawText split at
			// ESC into sender id and sender name.
			if(targetName!=null||sourceName!=null)
			{
				selectMenu="<menu(tou:5)>请选择操作";
				// addMessage concatenates a null sender into rawText as the text "null", so that
				// string counts as absent too.
				if(targetName==null||"null".equals(targetName))
				{
				} else {
					// Adds a whisper entry whose input box sends "chatfb 1 <name> ", plus an
					// add-friend entry, both keyed by the sender name.
					selectMenu+="|[\u001B<input(box)(t:你要对"
								+targetName
								+"悄悄说什么？)(x:chatfb 1 "
								+targetName+" )>请输入对话内容："+"]发悄悄话给"
								+targetName+"|[chatfb 2 "+targetName+"]加"
								+targetName+"为好友";
				}
				if(sourceName==null||"null".equals(sourceName))
				{
				} else {
					// Viewing items is keyed by the sender id instead.
					selectMenu+="|[chatfb 3 "+sourceName+"]查看物品";
				}
			} else {
				selectMenu=null;
			}
			if(selectMenu!=null)
			{
				// The menu text is queued on Display2.messageQueue rather than shown here.
				Display2.messageQueue.addElement(selectMenu);
			}
		}
		//左翻页
		else if(action==2)
		{
			// Paging left at the top jumps the selection to the oldest id still held.
			if(scrollOffsets[selectedTab]==0)
			{
				selectedIds[selectedTab]=minIds[selectedTab];
			} else {
				// Steps back by visibleCount but not past offset zero; for example offset 12 and
				// visibleCount 7 give offset 5, with lastVisible lowered by 7.
				int contentEnd=visibleCount<scrollOffsets[selectedTab]?visibleCount:scrollOffsets[selectedTab];
				scrollOffsets[selectedTab]-=contentEnd;
				lastVisible-=contentEnd;
				// lastVisible is shifted by hand because paint has not yet run for the new window.
				focusFirst();
			}
		}
		//右翻页
		else if(action==5)
		{
			// Paging right when the last line is already drawn selects the newest id.
			if(lastVisible==channelLines[selectedTab].size()-1)
			{
				selectedIds[selectedTab]=maxIds[selectedTab]-1;
			} else {
				// Steps forward by visibleCount, capped at the lines left after lastVisible; with
				// 30 lines, lastVisible 25 and visibleCount 7 the step is 4.
				int contentEnd=visibleCount<channelLines[selectedTab].size()-1-lastVisible?visibleCount:channelLines[selectedTab].size()-1-lastVisible;
				scrollOffsets[selectedTab]+=contentEnd;
				lastVisible+=contentEnd;
				focusFirst();
			}
		}
		
		// Scrolling up past the top leaves a negative offset, reset here.
		if(scrollOffsets[selectedTab]<0)
		{
			scrollOffsets[selectedTab]=0;
		}
		// Returns -1000 for every key.
		return -1000;
	}
	//使第一个可视元素成为选定元素
	private void focusFirst() {
		// Keeps the current selection if it is still drawn; otherwise selects the first line in
		// the new window, from the scroll offset for visibleCount lines, whose id is non-negative.
		// With no lines there is nothing to select.
		if(channelLines[selectedTab].size()==0)
		{
			return;
		}
		if(!isSelectionVisible())
		{
			int contentEnd=scrollOffsets[selectedTab]+visibleCount<channelLines[selectedTab].size()?
					scrollOffsets[selectedTab]+visibleCount:channelLines[selectedTab].size();
			for(int i=scrollOffsets[selectedTab];i<contentEnd;i++)
			{
				RichText re=(RichText)channelLines[selectedTab].elementAt(i);
				if(selectedTab==0)
				{
					if(re.cachedY>=0)
					{
						selectedIds[selectedTab]=re.cachedY;
						break;
					}
				} else {
					if(re.cachedX>=0)
					{
						selectedIds[selectedTab]=re.cachedX;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Lines counted by the last paint, less two; it sets the page step.
	 */
	private int visibleCount;
	int scrollStart;
	private String sourceName;
	private String targetName;
	private int drawY;
	/**
	 * Index of the last line drawn by the last paint.
	 */
	int lastVisible;
	public final void paint(Graphics g) {
		// Selection state is rebuilt on each paint, so afterwards hasSelection is true only if a
		// highlighted line was drawn.
		hasSelection=false;
		sourceName=null;
		targetName=null;
		scrollStart=scrollOffsets[selectedTab];
		g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
		Display2.instance.drawNamedImage(g, "tou5", 0, 0, Display2.screenWidth,
				Display2.screenHeight);
		int tabContentStart = 5;
		String channelName = channelNames[selectedTab];
		int width = Display2.font.stringWidth(channelName);
		int tabWidth;
		int trailingWidth;
		// If the selected name is wider than an equal share, the other tabs split what is left
		// after it, and the selected tab gets tabWidth plus trailingWidth. With width 240, four
		// tabs and a name 80 wide: share 57, tabWidth 37, trailingWidth 81.
		if (width > (Display2.screenWidth - 10) / channelNames.length) {
			tabWidth = (Display2.screenWidth - 10 - width)
					/ channelNames.length;
			trailingWidth = Display2.screenWidth - 11 - tabWidth
					* channelNames.length;
		} else {
			// Otherwise the width is split into one more slot than there are tabs: with 240 and
			// four tabs, tabWidth is 46, trailingWidth 45, and the selected tab 91 wide.
			tabWidth = (Display2.screenWidth - 10)
					/ (channelNames.length + 1);
			trailingWidth = Display2.screenWidth - 11 - tabWidth
					* channelNames.length;
		}
		int tabHeight = Display2.fontHeight + 4;
		for (int j = 0; j < channelNames.length; j++) {
			String qName = channelNames[j];
			if (selectedTab == j) {
				int nameWidth = Display2.font.stringWidth(qName);

				// The selected tab is drawn 5 pixels taller and raised so it stands above the
				// others.
				Display2.instance.drawPanel(g, tabContentStart, listTop 
						- tabHeight - 6, 1 + tabWidth
						+ trailingWidth, tabHeight + 5);

				g.setColor(0xffffff);
				g.setClip(tabContentStart, listTop - tabHeight
						- 6, tabWidth + trailingWidth,
						tabHeight + 5);
				g.drawString(qName, tabContentStart
						+ ((tabWidth + trailingWidth) - nameWidth)
						/ 2 + 2, listTop
						- tabHeight, 20);
				tabContentStart += tabWidth + trailingWidth;
			} else {
				int nameWidth = Display2.font.stringWidth(qName);

				Display2.instance.drawPanel(g, tabContentStart, listTop
						- tabHeight - 1, tabWidth + 1,
						tabHeight);

				g.setClip(tabContentStart, listTop
						- tabHeight - 1, tabWidth,
						tabHeight);
				g.drawString(qName, tabContentStart
						+ (tabWidth - nameWidth) / 2, listTop
						- tabHeight + 2, 20);

				tabContentStart += tabWidth;
			}
		}
		Display2.instance.drawPanel(g, 5, listTop - 2, Display2.screenWidth - 10,
		                 Display2.screenHeight - listTop * 2 + 4);
		// Tab 0 always shows the full line list.
		channelLines[0]=allLines;
		Vector rlines=channelLines[selectedTab];
		drawY=0;
		listBottom=Display2.screenHeight-listTop;
		visibleCount=0;
		for(int i=scrollStart;i<rlines.size();i++)
		{
			visibleCount++;
			// Stops once the next line would start within one font height of the bottom bar;
			// visibleCount has already counted that undrawn line.
			if(drawY>listBottom-listTop-Display2.fontHeight)
			{
				break;
			}
			RichText re=(RichText)rlines.elementAt(i);
			lastVisible=i;
			// Every line of the selected message is highlighted, and its sender fields feed the
			// menu in handleKey.
			if((re.cachedX==selectedIds[selectedTab]&&selectedTab>0)
				||(re.cachedY==selectedIds[0]&&selectedTab==0)
			 )
			{
				g.setColor(0xa98ece);
				g.fillRect(10, listTop+drawY, Display2.screenWidth-20, re.lineHeight);
				int atInd=re.rawText.indexOf("\u001B");
				sourceName=re.rawText.substring(0, atInd);
				targetName=re.rawText.substring(atInd+1);
				hasSelection=true;
			}
			re.drawText(g, 0x30, 15, listTop+drawY, false);
			drawY+=re.lineHeight;
		}
		Display2.instance.drawPanel(g, 5, listBottom+2, Display2.screenWidth - 10,
                listTop-5);
		infoLine.drawText(g, 0x31, (Display2.screenWidth - infoLine.textWidth) / 2, listBottom+5,infoLine.textWidth>Display2.screenWidth);
		// With no lines, the scroll arrows and the visibleCount adjustment are skipped.
		if (channelLines[selectedTab].size() == 0) {
			return;
		}
		// Arrows show when lines lie above or below the window, bobbing with frameCount.
		if (scrollStart > 0) {
			Display2.instance.drawArrow(g, Display2.screenWidth - 15, listTop + 2-Display2.frameCount%4, 2);
		}
		if (lastVisible < channelLines[selectedTab].size() - 1) {
			Display2.instance.drawArrow(g, Display2.screenWidth - 15, Display2.screenHeight - 20+Display2.frameCount%4, 3);
		}
		// After a break the count holds the drawn lines plus one, so this leaves one fewer than
		// drawn and a page step keeps one line from the old window; for example, 8 drawn gives 7.
		visibleCount-=2;
	}

	
	private boolean isSelectionVisible()
	{
		// An empty list counts as visible, so callers neither undo nor scroll. Otherwise the scan
		// runs from the scroll offset through lastVisible for a line with the selected id.
		if(channelLines[selectedTab].size()==0)
		{
			return true;
		}
		for(int i=scrollOffsets[selectedTab];i<lastVisible+1;i++)
		{
			RichText re=(RichText)channelLines[selectedTab].elementAt(i);
			if((re.cachedX==selectedIds[selectedTab]&&selectedTab>0)
				||(re.cachedY==selectedIds[0]&&selectedTab==0)
			 )
			{
				return true;
			}
		}
		return false;
	}

	public final int[] handlePointer(int[] pt) {
		// Taps on the up or down arrow area are forwarded to handleKey as '2' or '8' and consumed
		// by returning null; other points pass back unchanged.
		if (pt != null) {
			if (Display2.isActive(this)) {
				return null;
			}
			if(Display2.hitTest(pt, Display2.screenWidth-20, 20-Display2.frameCount%4,20,20))
			{
				handleKey('2');
				return null;
			}
			if(Display2.hitTest(pt, Display2.screenWidth-20, Display2.screenHeight - 20+Display2.frameCount%4,20,20))
			{
				handleKey('8');
				return null;
			}
		}
		return pt;
	}

	public final byte status(Vector messages) {
		return 0;
	}

	public final void setData(String newChannelSet) {
		// Splits the set at '|' into entries, the last taken after the final '|'; each entry is
		// "name,info", so "A,x|B,y" gives names A and B with infos x and y.
		Vector channelNamesVector=new Vector();
		int lastAnd=0;
		for(int i=0;i<newChannelSet.length();i++)
		{
			if(newChannelSet.charAt(i)=='|')
			{
				channelNamesVector.addElement(newChannelSet.substring(lastAnd, i));
				lastAnd=i+1;
			}
		}
		channelNamesVector.addElement(newChannelSet.substring(lastAnd));
		channelNames=new String[channelNamesVector.size()];
		channelInfos=new String[channelNamesVector.size()];
		channelNamesVector.copyInto(channelNames);
		for(int i=0;i<channelNames.length;i++)
		{
			channelInfos[i]=channelNames[i].substring(channelNames[i].indexOf(',')+1);
			channelNames[i]=channelNames[i].substring(0, channelNames[i].indexOf(','));
		}
		// Per-tab arrays are allocated only while Display2.channelEnabled is still null, so later
		// calls keep the existing arrays and lines.
		if(Display2.channelEnabled==null)
		{
			Display2.channelEnabled=new boolean[channelNames.length];
			maxIds=new int[channelNames.length];
			minIds=new int[channelNames.length];
			scrollOffsets=new int[channelNames.length];
			channelLines=new Vector[channelNames.length];
			for(int i=0;i<channelLines.length;i++)
			{
				channelLines[i]=new Vector();
			}
			selectedIds=new int[channelNames.length];
		}
		Display2.saveChannels();
		Display2.saveSetting("channelSet", Display2.channelSummary());
	}

	final void addMessage(String conts,char mainColor,int targetChannelId,String senderId,String senderName)
	{
		int startPos=0;
		int clipWidth=Display2.screenWidth-30;
		RichText.blinkParsed=false;
		RichText.outlineParsed=false;
		// Wraps conts into lines of clipWidth; layoutText returns where the next line starts.
		while(startPos<conts.length())
		{
			RichText thisLine=new RichText();
			startPos=thisLine.layoutText(conts, startPos, clipWidth, mainColor, '9');
			// Carries the last color into the next line so a wrapped color run continues.
			mainColor=RichText.currentColor;
			// Only messages with a sender, a channel above 0 and allocated arrays get ids: cachedX
			// per channel and cachedY across all tabs, shared by all of the message's lines.
			if(maxIds!=null&&targetChannelId>0&&(senderId!=null||senderName!=null))
			{
				thisLine.cachedX=maxIds[targetChannelId];
				thisLine.cachedY=maxIds[0];
			}
			// A null sender id or name becomes the text "null" here.
			thisLine.rawText=senderId+'\u001B'+senderName;
			allLines.addElement(thisLine);
			if(targetChannelId>0)
			{
				channelLines[targetChannelId].addElement(thisLine);
			}
		}
		if(maxIds!=null&&targetChannelId>0&&(senderId!=null||senderName!=null))
		{
			// Ids advance once per message, after all its lines are tagged.
			maxIds[targetChannelId]++;
			maxIds[0]++;
		}
		// Trims the oldest lines until 200 remain, removing each one from every channel list that
		// holds it and raising that tab's minimum id past it; removing a line with cachedY 41 from
		// tab 0 sets minIds[0] to 42.
		while(allLines.size()>200)
		{
			RichText toRm=(RichText)allLines.elementAt(0);
			if(channelLines!=null)
			{
				
				for (int j = 0; j < channelLines.length; j++) {
					if(channelLines[j].contains(toRm))
					{
						channelLines[j].removeElement(toRm);
						if(j==0)
						{
							if (toRm.cachedY >= minIds[0]) {
								minIds[0] = toRm.cachedY + 1;
							}
						} else if (toRm.cachedX >= minIds[j]) {
							minIds[j] = toRm.cachedX + 1;
						}
					}
				}
			}
			allLines.removeElement(toRm);
		}
	}
}
