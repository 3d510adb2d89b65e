import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SellPage implements Element {

	private String command;
	private int[] itemIds;
	private int[] itemCounts;
	MenuScreen itemList;
	String result;
	String target;
	int selectedTotal=0;
	public final int handleKey(int keyCode) {
		return keyCode;
	}

	public final int[] handlePointer(int[] pt) {
		return null;
	}

	public final void paint(Graphics g) {
	}

	public final void setData(String menuData) {
		int pos=5;
		int end=menuData.indexOf(">");
		while(pos>0&&pos<end)
		{
			if(menuData.startsWith("(x:", pos))
			{
				command=menuData.substring(pos+3, menuData.indexOf(')', pos));
			}
			pos=menuData.indexOf(")",pos)+1;
		}
		menuData="<menu(x:\u001Bsells )"+target+"(c:[ a]卖出全部|[ n]卖出若干|[ x]取消卖出|[ o]结束选择)>"+menuData.substring(end+1);
		itemList=Display2.mainScreen.parseMenuBox(menuData, true);
		int itemCount = itemList.items.size()-itemList.visibleCount;
		itemIds=new int[itemCount];
		itemCounts=new int[itemCount];
		for (int i = 0; i < itemCount; i++) {
			RichText item=((RichText)itemList.items.elementAt(i+itemList.visibleCount));
			int p=item.formatted.indexOf('.')+1;
			item.formatted=item.formatted.substring(0,p)+"\t\u000194\t"+item.formatted.substring(p)+"\u0018z";
			item.textWidth+=16;
			itemIds[i]=Integer.parseInt(item.rawText);
		}
		if(command==null)
		{
			command="sell ";
		}
	}
	void setItemCount(int itemId,int newCount)
	{
		for(int i=0;i<itemIds.length;i++)
		{
			if(itemId==itemIds[i])
			{
				if(itemCounts[i]==0&&newCount!=0)
				{
					selectedTotal++;
				}
				else if(itemCounts[i]!=0&&newCount==0)
				{
					selectedTotal--;
				}
				itemCounts[i]=newCount;
				RichText item=((RichText)itemList.items.elementAt(i+itemList.visibleCount));
				int p=item.formatted.indexOf('.')+3;
				StringBuffer sb=new StringBuffer(item.formatted);
				sb.setCharAt(p, newCount==0?'9':'3');
				item.formatted=sb.toString();
				break;
			}
		}
		if(!Display2.mainScreen.widgets.contains(itemList))
		{
			Display2.mainScreen.widgets.addElement(itemList);
		}
	}
	void buildResult()
	{
		StringBuffer pmg=new StringBuffer("<pmg(c:[\u001Bsellsure]{ok}确定|[\u001Bsellback]{del}返回)>您要卖出以下物品:\u001A");
		StringBuffer cmg=new StringBuffer(command);
		boolean selected=false;
		for(int i=0;i<itemIds.length;i++)
		{
			if(itemCounts[i]!=0)
			{
				RichText item=((RichText)itemList.items.elementAt(i+itemList.visibleCount));
				int formatBoundary = item.formatted.indexOf('\u0018');
				if(formatBoundary>0)
				{
					pmg.append(item.formatted.substring(0,formatBoundary));
				} else {
					pmg.append(item.formatted);
				}
				pmg.append(" ");
				if(itemCounts[i]<0)
				{
					pmg.append("全部");
				} else {
					pmg.append(itemCounts[i]);
				}
				pmg.append("\u001A");
				cmg.append(itemIds[i]);
				cmg.append(",");
				cmg.append(itemCounts[i]);
				cmg.append(";");
				selected=true;
			}
		}
		if(!selected)
		{
			pmg.delete(0,pmg.length());
			pmg.append("<pmg(c:[\u001Bsellsure]{ok}确定|[\u001Bsellback]{del}返回)>您选择物品的数量为0,请重新选择");
		}
		Display2.messageQueue.addElement(pmg.toString());
		cmg.deleteCharAt(cmg.length()-1);
		result=cmg.toString();
	}

	public final byte status(Vector messages) {
		return 0;
	}
}
