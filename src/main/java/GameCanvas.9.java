import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static int screenWidth;

	public static int screenHeight;

	public int screenState = 0;

	public int actionDelay = 0;

	public boolean battleEnded = false;

	public int keyAction = 0;

	public int level;

	public short cursorX;

	public short cursorY;

	public short[][] countTable;

	public byte[] flags;
			
	public short[][] characters;

	public int[] cooldowns;

	public Image tileImage;

	public Image boxImage;

	public short comboCount;

	public short[][] exitTable;

	public int rowIndex;

	public int colIndex;

	/**
	 * 绘制文本
	 * 
	 * @param graphics
	 * @param text
	 * @param lineCount
	 * @param lineLength
	 */
	private static void drawWrappedText(Graphics graphics, String text, int x,
			int y, int startIndex, int lineCount, int lineLength) {
		int linesDrawn = 0;
		int position = startIndex;
		int lineChars = 0;
		String line = "";

		while (position < text.length() && linesDrawn < lineCount) {
			if (text.charAt(position) != '\n' && text.charAt(position) != '&') {
				line += text.charAt(position);
			}
			if (++lineChars >= lineLength || text.charAt(position) == '\n'
					|| position >= text.length() - 1) {
				graphics.drawString(line, x, y + linesDrawn * 18, 0);
				++linesDrawn;
				lineChars = 0;
				line = "";
			}
			// '&' restarts the character count of the current line
			if (text.charAt(position) == '&') {
				lineChars = 0;
			}
			++position;
		}
	}

	private boolean saveProgress() {
		try {
			ByteArrayOutputStream byteStream;
			DataOutputStream outputStream;
			(outputStream = new DataOutputStream(byteStream = new ByteArrayOutputStream()))
					.writeByte(level);
			outputStream.writeByte(cursorX);
			outputStream.writeByte(cursorY);
			for (rowIndex = 0; rowIndex < characters.length; ++rowIndex) {
				for (colIndex = 0; colIndex < characters[0].length; ++colIndex)
					outputStream.writeShort(characters[rowIndex][colIndex]);
				outputStream.writeInt(cooldowns[rowIndex]);
			}
			// Rows up to 45 store one short and rows above 45 store two, so loadProgress must read
			// with the same split.
			for (rowIndex = 0; rowIndex < countTable.length; ++rowIndex) {
				outputStream.writeShort(countTable[rowIndex][0]);
				if (rowIndex > 45)
					outputStream.writeShort(countTable[rowIndex][1]);
			}
			for (rowIndex = 0; rowIndex < flags.length; ++rowIndex) {
				outputStream.writeByte(flags[rowIndex]);
			}
			byte[] data = byteStream.toByteArray();
			outputStream.close();
			byteStream.close();

			RecordStore recordStore;
			// The first save adds the store's only record. Later saves overwrite record 1 in
			// place.
			if ((recordStore = RecordStore.openRecordStore("sunx_zsf", true))
					.getNumRecords() <= 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
			System.gc();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns 0 when no save record exists. Returns 1 after a load, and also when any step throws.
	 */
	private byte loadProgress() {
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("sunx_zsf", true))
					.getNumRecords() > 0) {
				byte[] data = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream inputStream = new DataInputStream(byteStream);
				// readByte sign-extends, so a saved value of 200 reads back as -56.
				level = inputStream.readByte();
				cursorX = inputStream.readByte();
				cursorY = inputStream.readByte();

				for (rowIndex = 0; rowIndex < characters.length; ++rowIndex) {
					for (colIndex = 0; colIndex < characters[0].length; ++colIndex)
						characters[rowIndex][colIndex] = inputStream
								.readShort();
					cooldowns[rowIndex] = inputStream.readInt();
				}
				for (rowIndex = 0; rowIndex < countTable.length; ++rowIndex) {
					countTable[rowIndex][0] = inputStream.readShort();
					if (rowIndex > 45)
						countTable[rowIndex][1] = inputStream.readShort();
				}
				for (rowIndex = 0; rowIndex < flags.length; ++rowIndex) {
					flags[rowIndex] = inputStream.readByte();
				}
				inputStream.close();
				byteStream.close();
				System.gc();

				// The combo counter is not saved, so it restarts at zero before the level is
				// rebuilt.
				comboCount = 0;
				loadLevel(level);
			} else {
				recordStore.closeRecordStore();
				return 0;
			}
		} catch (Exception e) {
			return 1;
		}
		return 1;
	}

	/**
	 * 加载图形资源帮助函数
	 * 
	 * @param imageName
	 * @param filePath
	 * @return
	 */
	private static Image loadImageResource(String imageName, String filePath) {
		Image image = null;
		byte[] binaryData = null;
		DataInputStream inputStream = null;

		try {
			InputStream resourceStream = GameMidlet.midlet.getClass().getResourceAsStream(filePath);
			(inputStream = new DataInputStream(
					resourceStream))
					.skipBytes(4);

			// 读取图片数量
			byte imageCount = inputStream.readByte();
			
			// 查找指定图片
			for (int i = 0; i < imageCount; i++) {
				// 读取文件名称
				byte fileNameLength = inputStream.readByte();
				binaryData = new byte[fileNameLength];
				inputStream.read(binaryData, 0, fileNameLength);
				String currentFileName = new String(binaryData, "ISO8859_1");

				// 图片数据长度
				int imageDataLength = inputStream.readInt();

				if (currentFileName.equals(imageName)) {
					// 找到目标图片
					binaryData = new byte[imageDataLength];
					inputStream.read(binaryData, 0, imageDataLength);
					image = Image.createImage(binaryData, 0, binaryData.length);
					inputStream.close();
					return image;
				} else {
					// Skips the data of entries that do not match, so the next read starts at the
					// following name.
					inputStream.skipBytes(imageDataLength);
				}
			}
		} catch (Exception ex) {
			System.out.println(imageName);
		}

		return null;
	}


	public final void keyPressed(int keyCode) {
		// map the number keys 2/4/6/8 to the directional key codes
		switch (keyCode) {
		case '6':
			keyCode = -4;
			break;
		case '8':
			keyCode = -2;
			break;
		case '4':
			keyCode = -3;
			break;
		case '2':
			keyCode = -1;
			break;
		}

		keyAction = keyCode;
		// The centre key is reported as 53, the code of '5'.
		if (keyCode == -5 || keyCode == -5) {
			keyAction = 53;
		}
	}


	public final void keyReleased(int keyCode) {
		// map the number keys 2/4/6/8 to the directional key codes
		switch (keyCode) {
		case '6':
			keyCode = -4;
			break;
		case '8':
			keyCode = -2;
			break;
		case '4':
			keyCode = -3;
			break;
		case '2':
			keyCode = -1;
			break;
		default:

		}

		// During screen state 2, releasing a direction sets 8888 only when no action delay is
		// running and the battle is still going.
		if (screenState == 2) {
			if (actionDelay == 0 && !battleEnded) {
				switch (keyCode) {
				case -1:
				case -2:
				case -3:
				case -4:
					keyAction = 8888;
				}
			}
		}
	}
}
