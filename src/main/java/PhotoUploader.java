/*
 * Takes a 160x120 PNG snapshot, asks for a photo name and a network, and uploads the photo with
 * the saved user name and password by HTTP POST on its own thread. commandAction drives the steps
 * by command label: snapshot, name form (state 1), network form (state 2), then send, which builds
 * the upload bytes and starts run. When the upload fails, run shows the network form again with an
 * abort command, and sending again reuses the same bytes. player and videoControl must be set
 * before the first command arrives.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoUploader implements Runnable, CommandListener
{

	Form form;
	private TextField nameField;
	private ChoiceGroup networkChoice;
	Player player;
	VideoControl videoControl = null;
	private byte[] uploadData;
	private byte[] photoData;
	private String photoName;
	private int networkIndex;
	byte state; // 1=name; 2=network

	public final void commandAction(Command c, Displayable d)
	{
		if (d == form)
		{
			if ("返回".equals(c.getLabel()))
			{
				// On the network form, back returns to the name form with the name already typed.
				if (this.state == 2)
				{
					showNameForm("请为照片命名(4~16字)", photoName);
				}
				else
				{
					// Leaving from the name form closes the player and returns to the main
					// display.
					player.close();
					Display2.show(Display2.instance);
					Display2.state = -1;
				}
			}
			else if ("拍照".equals(c.getLabel()))
			{
				try
				{
					photoData = videoControl.getSnapshot("encoding=png&width=160&height=120");
					showNameForm("请为照片命名(4~16字)", photoName);
				}
				catch (MediaException e)
				{
					player.close();
					Display2.show(Display2.instance);
					Display2.messageQueue.addElement("<pmg>对不起，拍照失败");
				}
			}
			else if ("确定".equals(c.getLabel()))
			{
				this.photoName = nameField.getString();
				// The TextField caps the name at 16 characters; fewer than 4 reopens the form with
				// a warning.
				if (this.photoName.length() < 4)
				{
					showNameForm("您输入的名字太短了(4~16字)！！！", photoName);
				}
				else
				{
					showNetworkForm("请选择网络连接", 0, false);
				}
			}
			else if ("发送".equals(c.getLabel()))
			{
				networkIndex = networkChoice.getSelectedIndex();
				player.close();
				// The bytes are built only on the first send; after a failed upload they are
				// reused as they are.
				if (uploadData == null)
				{

					String usr = Display2.getSetting("usr");
					String pwd = Display2.getSetting("pwd");
					if (usr != null && pwd != null)
					{
						// Layout: user name in UTF-8, byte 29, password, byte 26, photo name, byte
						// 0, image length as two bytes low first, then the PNG. Only the low 16
						// bits of the length fit; a 5000-byte image gives 0x88 then 0x13.
						ByteArrayOutputStream cache = new ByteArrayOutputStream();
						try
						{
							cache.write(usr.getBytes("UTF-8"));
							cache.write(29);
							cache.write(pwd.getBytes("UTF-8"));
							cache.write(26);
							cache.write(photoName.getBytes("UTF-8"));
							cache.write(0);
							cache.write(photoData.length & 0xff);
							cache.write((photoData.length >> 8) & 0xff);
							cache.write(photoData);
							this.uploadData = cache.toByteArray();
							Display2.sendData(uploadData);
						}
						catch (Exception e)
						{
							// Any failure leaves uploadData null, which is reported as an error
							// below.
							uploadData = null;

						}
					}
					else
					{
						uploadData = null;
					}
				}
				if (this.uploadData != null)
				{
					// State 60 marks the upload as in progress while run posts on a new thread.
					Display2.state = 60;
					new Thread(this).start();
				}
				else
				{
					Display2.state = -1;
					Display2.messageQueue.addElement("<pmg>准备数据出现错误");
				}
				Display2.show(Display2.instance);
			}
			else if ("放弃".equals(c.getLabel()))
			{
				Display2.state = -1;
				Display2.show(Display2.instance);
			}
		}
	}

	private void showNameForm(String title, String initial)
	{
		form = new Form("");
		nameField = new TextField(title, "", 16, TextField.ANY);
		if (initial != null)
		{
			nameField.setString(initial);
		}
		form.append(nameField);
		form.addCommand(new Command("确定", Command.OK, 1));
		form.addCommand(new Command("返回", Command.BACK, 1));
		form.setCommandListener(this);
		Display2.show(form);
		state = 1;
	}

	private void showNetworkForm(String title, int initial, boolean backAbort)
	{
		form = new Form("");
		String[] networks = new String[]
		{ "网络A", "网络B" };
		networkChoice = new ChoiceGroup(title, Choice.EXCLUSIVE, networks, null);
		networkChoice.setSelectedIndex(0, initial == 0);
		networkChoice.setSelectedIndex(1, initial == 1);
		form.append(networkChoice);
		form.addCommand(new Command("发送", Command.OK, 1));
		if (backAbort)
		{
			form.addCommand(new Command("放弃", Command.BACK, 1));
		}
		else
		{
			form.addCommand(new Command("返回", Command.BACK, 1));
		}
		form.setCommandListener(this);
		Display2.show(form);
		state = 2;
	}

	public final void run()
	{
		String imageUrl = Display2.getSetting("photo");
		String hostName = null;
		int slash;
		// The host is the text after the 7-character scheme prefix up to the first slash found
		// from index 8, or the rest of the URL when there is no such slash.
		if ((slash = imageUrl.indexOf("/", 8)) > 0)
		{
			hostName = imageUrl.substring(7, slash);
		}
		else
		{
			hostName = imageUrl.substring(7);
		}
		// The gateway URL keeps the photo URL's path but swaps in the saved gateway host.
		String gatewayUrl = "http://"+Display2.getSetting("gateway")+imageUrl.substring(imageUrl.indexOf("/", 8));
		HttpConnection httpConn = null;
		OutputStream oStream = null;
		Display2.state = 60;
		try	{
			// Network 0 goes through the gateway and names the real host in X-Online-Host; network
			// 1 connects to the photo URL directly.
			if (networkIndex == 0)	{
				httpConn = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE, true);
				httpConn.setRequestProperty("X-Online-Host", hostName);
			}else{
			httpConn = (HttpConnection) Connector.open(imageUrl, Connector.READ_WRITE, true);
			}
	        // Set the request method and headers
	       httpConn.setRequestMethod(HttpConnection.POST);
	       httpConn.setRequestProperty( "Connection", "close");
	       httpConn.setRequestProperty( "Pragma", "no-cache");
	       httpConn.setRequestProperty( "Content-Type", "application/octet-stream");
	       httpConn.setRequestProperty( "accept", "text/plain");
	       httpConn.setRequestProperty( "Content-Length", "" + uploadData.length);
	        // Getting the output stream may flush the headers
	       oStream = httpConn.openOutputStream();
	       oStream.write(uploadData);
	       oStream.close();
	        int code;
	        // Only a 2xx response counts as sent; any other code, or an exception, reopens the
	        // network form with the abort command.
	        if((code = httpConn.getResponseCode())>=200&&code<300)
	        {
	             Display2.show(Display2.instance);
			     Display2.state = -1;
			     Display2.messageQueue.addElement("<pmg>照片发送成功");
	        }
	        else
	        {
	        	showNetworkForm("发送失败，请重新选择网络", networkIndex, true);
	        }
		}
		catch (Exception e){
			e.printStackTrace();
			showNetworkForm("发送失败，请重新选择网络", networkIndex, true);
			}
		finally{
		// Closing errors are ignored so the connection is still closed after a stream failure.
		try{
			if (oStream != null){
				oStream.close();
		      }
			 } catch (Exception e) {
			 }
			try{
				  if(httpConn != null){
		        	    httpConn.close();
		        }
			 }catch (Exception e) {
		        }
			}
	}
}
