import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int sw;
    public static int sh;
    public static boolean On;
    public int rowIndex;
    public int scanIndex;
    public int selectedItem;
    public int itemId;
    public int auxIndex;
    public Image backgroundImage;
    public Image portraitImage;
    public int show = 0;
    public int time = 0;
    public int key = 0;
    public short[][] roleStats;
    public int[] roleExp;
    public String[] roleNames;
    public String[][] skillTexts;
    public short[][] itemData;
    public String[][] itemTexts;
    public byte menuState;
    public short currentRole;
    public short statusTab;
    public byte equipSlot;
    public byte equipMode;
    public byte equipListTop;
    public byte equipListCursor;
    public String[] slotNames;
    public int bonusStat;
    public byte itemListTop;
    public byte itemListCursor;
    public byte selectedId;
    public byte skillCursor;

    // 状态查询
    private void show4(Graphics g) {
        g.setClip(0, 0, sw, sh);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawStrings(g, "确定", "返回");
        drawBox(g, 11, 28, 148, 134, 0x51493D, true);
        drawBox(g, 14, 31, 142, 128, 0x9966CC, true);
        drawBox(g, 23, 6, 94, 37, 0x51493D, true);
        drawBox(g, 26, 9, 88, 31, 0x9966CC, true);
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            // The last argument is false only for the selected tab.
            drawBox(g, 11 + rowIndex * 53, 157, 47, 26, 0x51493D, rowIndex != statusTab);
            drawBox(g, 12 + rowIndex * 53, 158, 45, 24, 0x51493D, rowIndex != statusTab);
            drawBox(g, 14 + rowIndex * 53, 160, 41, 20, 0x9966CC, rowIndex != statusTab);
        }
        g.setClip(27, 10, 30, 30);
        // portraitImage holds the role portraits side by side. The 30 by 30 clip shows one of
        // them: role 1 sits at x offset 270 in the image and role 2 at 150.
        switch (currentRole) {
            case 0: {
                g.drawImage(portraitImage, 27, 10, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 1: {
                g.drawImage(portraitImage, 27 - 270, 10, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 2: {
                g.drawImage(portraitImage, 27 - 150, 10, Graphics.TOP | Graphics.LEFT);
            }

            default:
                break;
        }
        g.setClip(0, 0, sw, sh);
        g.setColor(0xE8DCC0);
        g.drawString(roleNames[currentRole], 62, 17, Graphics.TOP | Graphics.LEFT);
        g.drawString("等级", 28, 48, Graphics.TOP | Graphics.LEFT);
        g.drawString("经验", 28, 66, Graphics.TOP | Graphics.LEFT);
        g.drawString("攻击", 28, 84, Graphics.TOP | Graphics.LEFT);
        g.drawString("防御", 28, 102, Graphics.TOP | Graphics.LEFT);
        g.drawString("敏捷", 28, 120, Graphics.TOP | Graphics.LEFT);
        g.drawString("武术", 28, 138, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(roleStats[currentRole][1]), 139, 48, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(roleExp[currentRole]), 139, 66, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(roleStats[currentRole][6]), 139, 84, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(roleStats[currentRole][7]), 139, 102, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(roleStats[currentRole][8]), 139, 120, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(roleStats[currentRole][9]), 139, 138, Graphics.TOP | Graphics.RIGHT);
        g.drawString("装备", 20, 163, Graphics.TOP | Graphics.LEFT);
        g.drawString("物品", 73, 163, Graphics.TOP | Graphics.LEFT);
        g.drawString("武功", 126, 163, Graphics.TOP | Graphics.LEFT);
        // -7 goes back, and -6 or 53 (the 5 key) confirms. -3 and -4 move left and right, -1 and
        // -2 up and down.
        switch (key) {
            case -7: {
                menuState = 0;
            }
            break;
            case -6:
            case 53: {
                // Tabs 0, 1 and 2 open menuState 2, 3 and 5.
                switch (statusTab) {
                    case 0: {
                        menuState = 2;
                    }
                    break;
                    case 1: {
                        menuState = 3;
                    }
                    break;
                    case 2: {
                        menuState = 5;
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            // Right cycles the tabs 0, 1, 2 and wraps around; left runs the other way.
            case -4: {
                switch (statusTab) {
                    case 0: {
                        statusTab = 1;
                    }
                    break;
                    case 1: {
                        statusTab = 2;
                    }
                    break;
                    case 2: {
                        statusTab = 0;
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case -3: {
                switch (statusTab) {
                    case 0: {
                        statusTab = 2;
                    }
                    break;
                    case 1: {
                        statusTab = 0;
                    }
                    break;
                    case 2: {
                        statusTab = 1;
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
        // 8888 matches no key case, so each press is acted on once and later frames only redraw.
        key = 8888;
    }

    // 装备屏幕
    private void show5(Graphics g) {
        g.setClip(0, 0, sw, sh);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawStrings(g, "确定", "返回");
        drawBox(g, 15, 5, 148, 180, 0x51493D, true);
        drawBox(g, 18, 41, 142, 59, 0x9966CC, true);
        drawBox(g, 18, 103, 142, 79, 0x9966CC, true);
        drawBox(g, 18, 8, 142, 30, 0x9966CC, true);
        g.setClip(18, 8, 30, 30);
        switch (currentRole) {
            case 0: {
                g.drawImage(portraitImage, 18, 8, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 1: {
                g.drawImage(portraitImage, 18 - 270, 8, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 2: {
                g.drawImage(portraitImage, 18 - 150, 8, Graphics.TOP | Graphics.LEFT);
            }

            default:
                break;
        }
        g.setClip(0, 0, sw, sh);
        g.setColor(0xE8DCC0);
        g.drawString(roleNames[currentRole], 83, 18, Graphics.TOP | Graphics.LEFT);
        // 三个装备位置及当前装备
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.setColor(0xE8DCC0);
            if (rowIndex == equipSlot) g.setColor(0xFF0000);
            g.drawString(slotNames[rowIndex], 26, 53 + rowIndex * 18 - 8, Graphics.TOP | Graphics.LEFT);
            // Stats 20 to 22 hold the item number worn in slots 0 to 2.
            itemId = roleStats[currentRole][20 + rowIndex];
            if (itemId <= 0) {
                g.drawString("无", 45, 53 + rowIndex * 18 - 8, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(itemTexts[itemId][0], 45, 53 + rowIndex * 18 - 8, Graphics.TOP | Graphics.LEFT);
                g.drawString(itemTexts[itemId][1], 100, 53 + rowIndex * 18 - 8, Graphics.TOP | Graphics.LEFT);
            }
        }
        // 可装备的物品列表，超过34的显示为45号条目
        int y = 108;
        for (rowIndex = 0; rowIndex < 4; rowIndex++, y += 18) {
            g.setColor(0xE8DCC0);
            itemId = findItem(equipListTop + rowIndex, 12, 45);
            if (itemId < 0) break;
            // Any held item numbered above 34 is shown as entry 45 and ends the list, with no
            // count drawn.
            if (itemId > 34) {
                itemId = 45;
            }
            if (rowIndex == equipListCursor && equipMode == 1) g.setColor(0xFF0000);
            g.drawString(itemTexts[itemId][0], 24, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(itemTexts[itemId][1], 79, y, Graphics.TOP | Graphics.LEFT);
            if (itemId == 45) break;
            g.drawString(String.valueOf(itemData[itemId][0]), 159, y + 1, Graphics.TOP | Graphics.RIGHT);
        }
        switch (key) {
            case -7: {
                // Backing out clears the slot and list position, so the next visit starts at the
                // top.
                if (show == 2) {
                    menuState = 1;
                } else {
                    time = 1;
                }
                equipSlot = 0;
                equipMode = 0;
                equipListTop = 0;
                equipListCursor = 0;
            }
            break;
            case -6:
            case 53: {
                switch (equipMode) {
                    case 0: {
                        equipMode = 1;
                    }
                    break;
                    case 1: {
                        String text = roleNames[currentRole];
                        itemId = roleStats[currentRole][20 + equipSlot];
                        selectedItem = findItem(equipListTop + equipListCursor, 12, 34);
                        // Past the last equippable item the selection becomes 45, which only takes
                        // off the current item.
                        if (selectedItem < 0) selectedItem = 45;
                        // Roles 1 and 2 cannot wear item 12 or anything numbered 28 and up. Item
                        // 45 is exempt, so they can still take gear off.
                        if (currentRole == 1 && selectedItem == 12 || currentRole == 2 && selectedItem == 12
                                || (currentRole == 1 || currentRole == 2) && selectedItem >= 28) {
                            if (selectedItem != 45) {
                                text = text + "不能装备" + itemTexts[selectedItem][0];
                                selectedItem = -1;
                                itemId = -1;
                            }
                        } else if (((selectedItem < 19 || selectedItem > 23) && selectedItem != 29 && selectedItem != 32 && selectedItem != 33 || equipSlot != 0)
                                && ((selectedItem < 12 || selectedItem > 18) && selectedItem != 28 && selectedItem != 31 || equipSlot != 1)
                                && ((selectedItem < 24 || selectedItem > 27) && selectedItem != 30 && selectedItem != 34 || equipSlot != 2)
                                && selectedItem != 45) {
                            text = itemTexts[selectedItem][0] + "不能装在此位置！";
                            selectedItem = -1;
                            itemId = -1;
                        }
                        // The old item comes off before the new one goes on. That way its bonus is
                        // removed and it returns to stock while the slot still names it. An itemId
                        // of 0 or less means the slot is empty, and the -1 set by a rejection
                        // leaves the slot untouched.
                        if (itemId >= 12) {
                            applyEquip((byte) currentRole, (byte) roleStats[currentRole][20 + equipSlot], (byte) -1);
                            itemData[roleStats[currentRole][20 + equipSlot]][0]++;
                            text = text + "卸下" + itemTexts[roleStats[currentRole][20 + equipSlot]][0] + "\n";
                            roleStats[currentRole][20 + equipSlot] = 0;
                        }
                        if (selectedItem >= 12 && selectedItem != 45) {
                            applyEquip((byte) currentRole, (byte) selectedItem, (byte) 1);
                            itemData[selectedItem][0]--;
                            roleStats[currentRole][20 + equipSlot] = (short) selectedItem;
                            text = text + "装备上" + itemTexts[selectedItem][0];
                        }
                        // Choosing 45 on an empty slot changes nothing, so the text is cleared and
                        // no message appears.
                        if (itemId <= 0 && selectedItem == 45) {
                            text = "";
                        }
                        // Only texts longer than two characters are shown.
                        if (text.length() > 2) {
                            message(text, -1);
                        }
                        equipSlot = 0;
                        equipMode = 0;
                        equipListTop = 0;
                        equipListCursor = 0;
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case -4:
            case -3: {
                onSideKey();
            }
            break;
            case -2: {
                switch (equipMode) {
                    case 0: {
                        if (equipSlot < 2) {
                            equipSlot++;
                        }
                    }
                    break;
                    case 1: {
                        // The cursor only reaches row 1; beyond that the list scrolls instead. The
                        // scroll check tests the entry under the cursor rather than the next one.
                        // This lets the top move one past the last equippable item onto the row
                        // that stands for 45.
                        if (equipListCursor < 1 && findItem(equipListTop + equipListCursor + 1, 12, 34) >= 0) {
                            equipListCursor++;
                        } else if (findItem(equipListTop + equipListCursor, 12, 34) >= 0) {
                            equipListTop++;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case -1: {
                switch (equipMode) {
                    case 0: {
                        if (equipSlot > 0) {
                            equipSlot--;
                        }
                    }
                    break;
                    case 1: {
                        if (equipListCursor > 0) {
                            equipListCursor--;
                        } else if (findItem(equipListTop - 1, 12, 34) >= 0) {
                            equipListTop--;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
        key = 8888;
    }

    // 穿上(sign为1)或卸下(sign为-1)装备时修改角色属性
    private void applyEquip(byte role, byte item, byte sign) {
        // Every change is value times sign, so equipping and then unequipping the same item leaves
        // the stats as they were, as long as itemData is not altered in between. Items 12 to 18
        // feed stat 6, 19 to 23 stat 7, and 24 to 27 stat 8.
        if (item >= 12 && item <= 18) {
            roleStats[role][6] += itemData[item][1] * sign;
        }
        if (item >= 19 && item <= 23) {
            roleStats[role][7] += itemData[item][1] * sign;
        }
        if (item >= 24 && item <= 27) {
            roleStats[role][8] += itemData[item][1] * sign;
        }
        // bonusStat is a field, so it is reset on every call; otherwise a bonus from an earlier
        // item would carry over.
        bonusStat = -1;
        switch (item) {
            case 13:
            case 14:
            case 15:
            case 22:
            case 26: {
                bonusStat = 9;
            }
            break;
            case 16:
            case 17:
            case 18:
            case 23: {
                bonusStat = 8;
            }
            break;
            case 25: {
                bonusStat = 7;
            }
            break;
            case 28:
            case 29:
            case 30:
            case 31: {
                // Items 28 to 31 each raise one of stats 6 to 9 in turn, scaled by a second entry.
                // Item 28 adds itemData[28][1] * itemData[46][1] to stat 6, and item 31 uses
                // itemData[49][1] for stat 9. Unequipping reverses this only while both values are
                // unchanged since equipping.
                roleStats[role][6 + item - 28] += itemData[item][1] * itemData[46 + item - 28][1] * sign;
            }
            break;
            case 32: {
                roleStats[role][4] += itemData[item][1] * itemData[46 + item - 28][1] * sign;
            }
            break;
            default:
                break;
        }
        if (bonusStat >= 0) {
            // The extra gain on a second stat is half the item value, rounded down, plus one: a
            // value of 5 gives 3. The same formula with sign -1 takes it back off.
            roleStats[role][bonusStat] += (itemData[item][1] / 2 + 1) * sign;
        }
    }

    // 物品
    private void show6(Graphics g) {
        g.setClip(0, 0, sw, sh);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawStrings(g, "确定", "返回");
        drawBox(g, 15, 4, 148, 178, 0x51493D, true);
        drawBox(g, 18, 40, 142, 77, 0x9966CC, true);
        drawBox(g, 18, 120, 142, 59, 0x9966CC, true);
        drawBox(g, 18, 7, 142, 30, 0x9966CC, true);
        g.setClip(18, 7, 30, 30);
        switch (currentRole) {
            case 0: {
                g.drawImage(portraitImage, 18, 7, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 1: {
                g.drawImage(portraitImage, 18 - 270, 7, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 2: {
                g.drawImage(portraitImage, 18 - 150, 7, Graphics.TOP | Graphics.LEFT);
            }

            default:
                break;
        }
        g.setClip(0, 0, sw, sh);
        g.setColor(0xE8DCC0);
        g.drawString(roleNames[currentRole], 83, 17, Graphics.TOP | Graphics.LEFT);
        int y = 44;
        for (rowIndex = 0; rowIndex < 4; rowIndex++, y += 18) {
            itemId = findItem(itemListTop + rowIndex, 0, 11);
            // 普通物品之后接着列出任务物品
            if (itemId < 0) {
                // Ordinary items 0 to 11 come first, and quest items 35 to 39 continue the
                // numbering. With 3 ordinary items held, row index 4 is the second held quest
                // item.
                itemId = itemListTop + rowIndex - countItems(0, 11);
                itemId = findItem(itemId, 35, 39);
                if (itemId < 0) break;
            }
            g.setColor(0xE8DCC0);
            if (rowIndex == itemListCursor) {
                if (itemId >= 35) drawString(g, "<任务物品>\n" + itemTexts[itemId][1], 25, 123, 0, 3, 8); else
                    drawString(g, itemTexts[itemId][1], 25, 123, 0, 3, 8);
                g.setColor(0xFF0000);
            }
            g.drawString(itemTexts[itemId][0], 21, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(itemData[itemId][0]), 151, y, Graphics.TOP | Graphics.RIGHT);
        }
        switch (key) {
            case -7: {
                if (show == 2) {
                    menuState = 1;
                } else {
                    time = 1;
                }
                itemListTop = 0;
                itemListCursor = 0;
            }
            break;
            case -6:
            case 53: {
                // Only ordinary items 0 to 11 can be picked here, not quest items.
                selectedId = (byte) findItem(itemListTop + itemListCursor, 0, 11);
                if (selectedId < 0) return;
                if (show == 2) {
                    useItem(selectedId, (byte) currentRole);
                    itemData[selectedId][0]--;
                    message(roleNames[currentRole] + "使用了一个" + itemTexts[selectedId][0], -1);
                } else {
                    time = 4;
                    // Outside show 2 the stock is not lowered here. When the last one is about to
                    // be spent, the list jumps back to the top so the cursor does not sit past the
                    // end.
                    if (itemData[selectedId][0] - 1 <= 0) {
                        itemListTop = 0;
                        itemListCursor = 0;
                    }
                }
                // In show 2 the stock has already dropped, so an emptied entry also resets the
                // list.
                if (itemData[selectedId][0] <= 0) {
                    itemListTop = 0;
                    itemListCursor = 0;
                }
            }
            break;
            case -4:
            case -3: {
                onSideKey();
            }
            break;
            case -2: {
                if (itemListCursor < 3 && findItem(itemListTop + itemListCursor + 1, 0, 11) >= 0) {
                    itemListCursor++;
                    break;
                }
                if (findItem(itemListTop + itemListCursor + 1, 0, 11) < 0) {
                    itemId = itemListTop + itemListCursor + 1 - countItems(0, 11);
                    itemId = findItem(itemId, 35, 39);
                    if (itemId < 0) break;
                }
                itemListTop++;
            }
            break;
            case -1: {
                if (itemListCursor > 0) {
                    itemListCursor--;
                    break;
                }
                if (findItem(itemListTop - 1, 0, 11) < 0) {
                    itemId = itemListTop - 1 - countItems(0, 11);
                    itemId = findItem(itemId, 35, 39);
                    if (itemId < 0) break;
                }
                itemListTop--;
            }
            break;
            default:
                break;
        }
        key = 8888;
    }

    // 使用物品，修改角色属性
    private void useItem(byte item, byte role) {
        // Only stats change here; the caller lowers the stock.
        if (item >= 0 && item <= 2) {
            roleStats[role][2] += itemData[item][1];
        }
        if (item >= 3 && item <= 5) {
            roleStats[role][3] += itemData[item][1];
        }
        // Stat 2 is capped by stat 4, and stat 3 by stat 5.
        if (roleStats[role][2] > roleStats[role][4]) {
            roleStats[role][2] = roleStats[role][4];
        }
        if (roleStats[role][3] > roleStats[role][5]) {
            roleStats[role][3] = roleStats[role][5];
        }
        // Items 6 to 11 raise stats 4 to 9 (item number minus 2). This runs after the caps, so
        // raising the cap of stat 2 or 3 does not refill it.
        if (item >= 6 && item <= 11) {
            roleStats[role][item - 2] += itemData[item][1];
        }
    }

    // 武功
    private void show8(Graphics g) {
        g.setClip(0, 0, sw, sh);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // In show 2 confirm has no label and selects nothing.
        if (show == 2) {
            drawStrings(g, "", "返回");
        } else if (show == 3) {
            drawStrings(g, "确定", "返回");
        }
        drawBox(g, 15, 38, 148, 146, 0x51493D, true);
        drawBox(g, 18, 41, 142, 74, 0x9966CC, true);
        drawBox(g, 18, 118, 142, 63, 0x9966CC, true);
        drawBox(g, 44, 15, 94, 37, 0x51493D, true);
        drawBox(g, 47, 18, 88, 31, 0x9966CC, true);
        g.setClip(48, 19, 30, 30);
        switch (currentRole) {
            case 0: {
                g.drawImage(portraitImage, 48, 19, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 1: {
                g.drawImage(portraitImage, 48 - 270, 19, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 2: {
                g.drawImage(portraitImage, 48 - 150, 19, Graphics.TOP | Graphics.LEFT);
            }

            default:
                break;
        }
        g.setClip(0, 0, sw, sh);
        g.setColor(0xE8DCC0);
        g.drawString(roleNames[currentRole], 83, 26, Graphics.TOP | Graphics.LEFT);
        int y = 58;
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.setColor(0xE8DCC0);
            // Stats 23 to 25 above 0 mark learned skills. Only those are listed, and y advances
            // only for them, so gaps close up. A skill's name is at skillTexts[role][2k] and its
            // description at 2k+1.
            if (roleStats[currentRole][23 + rowIndex] > 0) {
                if (skillCursor == rowIndex) {
                    drawString(g, skillTexts[currentRole][(skillCursor << 1) + 1], 26, 124, 0, 3, 8);
                    g.setColor(0xFF0000);
                }
                g.drawString(skillTexts[currentRole][rowIndex << 1], 26, y, Graphics.TOP | Graphics.LEFT);
                y += 18;
            }
        }
        switch (key) {
            case -7: {
                skillCursor = 0;
                if (show == 2) {
                    menuState = 1;
                } else {
                    time = 1;
                }
            }
            break;
            case -6:
            case 53: {
                selectedId = (byte) (23 + skillCursor);
                if (show != 2 && roleStats[currentRole][selectedId] > 0) {
                    // Skill k costs stat 26+k, which is checked against stat 3.
                    if (roleStats[currentRole][3] < roleStats[currentRole][selectedId + 3]) {
                        message("精力不足", -1);
                        key = 8888;
                        return;
                    }
                    time = 4;
                    skillCursor = 0;
                    break;
                }
                return;
            }
            case -4:
            case -3: {
                onSideKey();
            }
            break;
            case -2: {
                // The cursor moves down only onto a learned skill.
                if (skillCursor < 2 && roleStats[currentRole][23 + skillCursor + 1] > 0) {
                    skillCursor++;
                }
            }
            break;
            case -1: {
                if (skillCursor > 0) {
                    skillCursor--;
                }
            }
            break;
            default:
                break;
        }
        key = 8888;
    }

    // 返回[from, to]范围内第n个持有的物品编号，没有则返回-1
    private int findItem(int n, int from, int to) {
        // n counts from 0 among entries with a positive stock. With stocks 0, 2, 0, 1 at items 12
        // to 15, n=0 gives 13, n=1 gives 15 and n=2 gives -1. A negative n gives -1. The scan uses
        // the scanIndex field, so callers looping on rowIndex keep their position.
        int count = 0;
        if (n < 0) {
            return -1;
        }
        for (scanIndex = from; scanIndex <= to; scanIndex++) {
            if (count == n && itemData[scanIndex][0] > 0) {
                return scanIndex;
            }
            if (itemData[scanIndex][0] > 0) count++;
        }
        return -1;
    }

    // 统计[from, to]范围内持有的物品种数
    private int countItems(int from, int to) {
        // Like findItem, this scans with scanIndex so rowIndex loops around the call are left
        // alone.
        int count = 0;
        for (scanIndex = from; scanIndex <= to; scanIndex++) {
            if (itemData[scanIndex][0] > 0) {
                count++;
            }
        }
        return count;
    }
}
