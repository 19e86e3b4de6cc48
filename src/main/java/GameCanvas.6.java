import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static int   screenWidth;
	public static int   screenHeight;

	public static int   cameraOffsetX;
	public static int   cameraOffsetY;

	public int  rowIndex;
	public int  colIndex;
	public int  aliveCount;
	public int  activeSide;
	public int  lastAction;

	public Image backgroundImage;
	public Image        UIImage;
	public Image        frameImage;

	public int actionDelay	= 0;
	public int keyAction = 0;

	public short characters[][];

	public short countTable[][];

	public String itemNames[][];

	public short entityStats[][];

	public short cellX,cellY;
	public short aiRowIndex;
	public int bonusStat;

	public byte[] dialogBuffer;
	public byte[][] eventScript;
	public byte unitIndex;
	public byte eventStep;

	public short[][] battleCards;

	public short[][]	exitTable;

	public byte battleResult2;
	public byte actionStep;
	public short direction;
	public byte targetHero;
	public byte actionPhase;

	public static Random random = new Random();

/**
 * Draws one frame of the current actor's turn. dialogBuffer holds the order, 0 to 2 for heroes and
 * 10 to 12 for enemies, and actionStep counts frames within the action.
 */
private void runTurn(Graphics p1) {

		// Every entry of dialogBuffer has acted, so the round ends. Outcome 1 or 2 sets
		// actionDelay. Otherwise hero 0 with 33 in field 20 regains countTable[33][1] *
		// countTable[51][1] HP, capped at field 4.
		if(eventStep >= unitIndex){
			
			keyAction = 8888;
			eventStep = 0;
			actionDelay = 0;
			aiRowIndex = 0;
			battleResult2 = this.getBattleOutcome();
			if(battleResult2 == 1 || battleResult2 == 2){
				actionDelay = 6;
			}
			else{

				if(characters[0][20] == 33){

					characters[0][2] += (countTable[33][1] * countTable[51][1]);
					if(characters[0][2] > characters[0][4]){
						characters[0][2] = characters[0][4];
					}
				}
			}
			return;
		}
		
		
		activeSide = dialogBuffer[eventStep];


			if(activeSide < 3){
				// eventScript[side][0] holds 10 plus the target enemy row; a negative colIndex
				// means no enemy target.
				colIndex = eventScript[activeSide][0] - 10;
				// applyAttack sets state 2 when an item raises a hero from 0 HP. Such a hero, like
				// a downed one, loses this turn and goes back to state 1.
				if(characters[activeSide][2] <= 0 || characters[activeSide][0] == 2){
					characters[activeSide][0] = 1;
					++eventStep;
					return;
				}
				else if((actionPhase == 0)&&(colIndex >= 0)){
					
					// the chosen target is down: switch to the first enemy still standing
					if(battleCards[colIndex][1] <= 0){
						
						for(rowIndex = 0, colIndex = -1; rowIndex < 3; ++rowIndex){
							if(battleCards[rowIndex][1] > 0){
								
								colIndex = rowIndex;
								
								eventScript[activeSide][0] = (byte) (colIndex + 10);
								break;
							}
						}
					}

					// Every enemy is down, so the turn is skipped.
					if(colIndex == -1){
						
						actionStep = 0;														
						++eventStep;															
						return;
					}
				}
			}
			else{
				colIndex = -1;

				if(actionPhase == 0){
					if(battleCards[activeSide - 10][1] <= 0){
						++eventStep;
						return;
					}
				}
			}					
			

			drawTitleAndFrame(p1);																
			drawBackgroundCells(p1);	
			
			// exitTable rows 0 to 2 are hero positions and rows 3 to 5 enemy positions. The actor
			// and its target are left out because each branch draws them in its own pose.
			for(rowIndex = 0; rowIndex < 3; ++rowIndex){
			
				if((characters[rowIndex][0] > 0)&&(activeSide != rowIndex)&&(targetHero != rowIndex)){
					
					drawCell(p1,exitTable[rowIndex][0],exitTable[rowIndex][1], rowIndex,0,0,0);
				}
			}
			
			for(rowIndex = 0; rowIndex < 3; ++rowIndex){
				if((battleCards[rowIndex][1] > 0)&&(rowIndex != colIndex)&&((activeSide - 10) != rowIndex)){
					
					drawCell(p1,exitTable[3 + rowIndex][0],exitTable[3 + rowIndex][1], battleCards[rowIndex][0],0,0,0);
				}
			}
			
				
			// A knockout animation is running. With colIndex -1 the actor is an enemy and the
			// target is targetHero.
			if(actionPhase == 1){																

				drawUnit(activeSide,colIndex == -1?targetHero:colIndex,p1);
				return;
			}

			if((activeSide < 3)){																	// 上场的是友方

				actionStep += 1;
			
				if(eventScript[activeSide][1] == -1){												// 白刃
					
					switch(actionStep){

					case 1:
						direction = (short) (characters[activeSide][6] - battleCards[colIndex][3]);
						if(direction <= 0){
							direction =	1;
						}
						aiRowIndex = (short) activeSide;

						drawCell(p1,exitTable[colIndex + 3][0],exitTable[colIndex + 3][1],battleCards[colIndex][0],0,0,0);
						drawCell(p1,exitTable[colIndex + 3][0] + 20,exitTable[colIndex + 3][1], activeSide ,1,0,0);
						break;
					case 2:
						drawCell(p1,exitTable[colIndex + 3][0] - 7,exitTable[colIndex + 3][1], battleCards[colIndex][0],0,0,0);
						drawCell(p1,exitTable[colIndex + 3][0] + 20,exitTable[colIndex + 3][1], activeSide ,1,0,0);

						p1.setColor(0x00ff0000);
						p1.drawString(String.valueOf(direction), exitTable[colIndex + 3][0] + 8, exitTable[colIndex + 3][1] - 28, 20);	// 减血
						break;
					case 3:
						drawCell(p1,exitTable[colIndex + 3][0],exitTable[colIndex + 3][1], battleCards[colIndex][0],0,0,0);				
						drawCell(p1,exitTable[activeSide][0],exitTable[activeSide][1], activeSide,0,0,0);

						p1.setColor(0x00ff0000);
						p1.drawString(String.valueOf(direction) + "" , exitTable[colIndex+3][0] + 8, exitTable[colIndex+3][1] - 32, 20);

						break;
					case 4:
						drawCell(p1,exitTable[colIndex + 3][0],exitTable[colIndex + 3][1], battleCards[colIndex][0],0,0,0);				
						drawCell(p1,exitTable[activeSide][0],exitTable[activeSide][1], activeSide,0,0,0);

						p1.setColor(0x00ff0000);
						p1.drawString(String.valueOf(direction) + "" , exitTable[colIndex+3][0] + 8, exitTable[colIndex+3][1] - 36, 20);

						applyAttack(activeSide,(int)colIndex,(int)-1);
						break;
					}
				}
				
		
				if((eventScript[activeSide][1] >= 0)&&(eventScript[activeSide][1] <= 19)){
													
					drawCell(p1,exitTable[activeSide][0],exitTable[activeSide][1], activeSide,2,0,0);
				
					// Items flash on even frames, skills on odd ones.
					if((actionStep % 2) == 0){
						p1.setColor(0x00ffffff);
						p1.fillArc(exitTable[activeSide][0] - 8,exitTable[activeSide][1] - (16 + 4),8,8,0,360);
					}
					
					// 0 means no frame is drawn at this step
					int effectFrame = 0;
					switch(actionStep){

					case 1:
						direction = countTable[eventScript[activeSide][1]][1];
						aiRowIndex = (short) activeSide;
						effectFrame = 1;
						break;
					case 2:
						drawEffect(p1,1,exitTable[activeSide][0] - 7 + 4,exitTable[activeSide][1] + 8,0);
						effectFrame = 2;
						break;
					case 3:
						drawEffect(p1,1,exitTable[activeSide][0] - 7 + 4,exitTable[activeSide][1] + 8,0);
						drawEffect(p1,2,exitTable[activeSide][0] - 7 + 4,exitTable[activeSide][1] + 8,0);
						effectFrame = 3;
						break;
					case 4:
						drawEffect(p1,2,exitTable[activeSide][0] - 7 + 4,exitTable[activeSide][1] + 8,0);
						drawEffect(p1,3,exitTable[activeSide][0] - 7 + 4,exitTable[activeSide][1] + 8,0);
						effectFrame = 4;
						break;
					case 5:
						drawEffect(p1,3,exitTable[activeSide][0] - 7 + 4,exitTable[activeSide][1] + 8,0);
						drawEffect(p1, 4, exitTable[activeSide][0] - 7 + 4, exitTable[activeSide][1] + 8, 0);
						effectFrame = 5;
						break;
					case 6:
						drawEffect(p1, 4, exitTable[activeSide][0] - 7 + 4, exitTable[activeSide][1] + 8, 0);
						effectFrame = 5;
						break;
					case 7:
						effectFrame = 5;
						break;
					default:
						break;
					}
					if(effectFrame != 0){
						drawEffect(p1,effectFrame,exitTable[activeSide][0] - 7 + 4,exitTable[activeSide][1] + 8,0);
					}
					

					if(actionStep > 4){
						p1.setColor(0x00ff00ff);
						// The number rises 2 pixels per frame: offset -36 at step 5, -40 at step
						// 7. The item is applied to aiRowIndex, the user itself, on step 7.
						p1.drawString("" + direction, exitTable[activeSide][0] + 8, exitTable[activeSide][1] - 34 - (actionStep - 4 << 1), 20);
						
						
						if(actionStep >= 7){
							applyAttack(activeSide,(int)aiRowIndex,(int)eventScript[activeSide][1]);
						}
					}
				}
	
				
				
				if(eventScript[activeSide][1] < 23){
					return;
				}
				
				
				if(actionStep == 1){
					
					// Skill damage is the skill's field times field 9 over 20, minus half the
					// enemy's field 3, and at least 4. Example: 40 * 10 / 20 = 20, minus 12 / 2
					// gives 14.
					direction = (short) (characters[activeSide][eventScript[activeSide][1] + 6] * characters[activeSide][9] / 20);
					direction -= (battleCards[colIndex][3] >> 1);
					if(direction < 4){
						direction = 4;
					}
				}
				
	
				drawCell(p1,exitTable[activeSide][0],exitTable[activeSide][1], activeSide,2,0,0);
				
				if(((activeSide == 0)||(activeSide == 1)||(activeSide == 2))&&((actionStep % 2) == 1)){
					p1.setColor(0x00ffffff);
					p1.fillArc(exitTable[activeSide][0] - 8,exitTable[activeSide][1] - 20,8,8,0,360);				
				}
				
				// number of animation frames of the skill
				if(activeSide == 0){
					// rowIndex now holds the skill's frame count. Hero 0 always uses 4, heroes 1
					// and 2 use 5, 8 or 11 for skill 1 to 3, and any other value keeps the 3 left
					// by the enemy drawing loop.
					rowIndex = (int)8>>1;
				}
				
				if(activeSide == 1){					
					if((eventScript[activeSide][1]-22) == 1){
						rowIndex = (int)10>>1;
					}
					else if((eventScript[activeSide][1]-22) == 2){
						rowIndex = (int)16>>1;
					}
					else if((eventScript[activeSide][1]-22) == 3){
						rowIndex = (int)22>>1;
					}					
				}
				
				if(activeSide == 2){
					if((eventScript[activeSide][1]-22) == 1){
						rowIndex = (int)10>>1;
					}
					else if((eventScript[activeSide][1]-22) == 2){
						rowIndex = (int)16>>1;
					}
					else if((eventScript[activeSide][1]-22) == 3){
						rowIndex = (int)22>>1;
					}						
				}

				if(((actionStep <= rowIndex)&&((actionStep % 4) == 0))){

					drawCell(p1,exitTable[colIndex + 3][0] - 7,exitTable[colIndex + 3][1],battleCards[colIndex][0],0,0,0);
				}
				else{

					drawCell(p1,exitTable[colIndex + 3][0],exitTable[colIndex + 3][1],battleCards[colIndex][0],0,0,0);
				}
				
				
				if(actionStep >= rowIndex){
					p1.setColor(0x00ff0000);
					p1.drawString("" + direction, exitTable[colIndex+3][0] + 10, exitTable[colIndex+3][1] - 32 - (actionStep - (rowIndex-1) << 1), 20);

				}

				if(actionStep <= rowIndex){
				
					if((activeSide == 0)&&(actionStep < rowIndex)){
						
						// Per-frame step of hero 0's projectile toward the enemy; a zero step is
						// forced to 1 so it still moves. Example: a 60-pixel gap over 4 frames
						// gives 15 per frame.
						cellX = (short) ((exitTable[activeSide][0] - 25 - exitTable[colIndex + 3][0])/rowIndex);
						cellY = (short) ((exitTable[activeSide][1] - exitTable[colIndex + 3][1])/rowIndex);
						
						cellX = (cellX==0)?1:cellX;
						cellY = (cellY==0)?1:cellY;

						drawEffect(p1,eventScript[activeSide][1]-22,exitTable[activeSide][0] - actionStep * cellX - 25,
								exitTable[activeSide][1] - actionStep * cellY,1);
					}
					
					if(activeSide == 1){

						drawEffect(p1,(eventScript[activeSide][1]-22),exitTable[colIndex + 3][0],
								exitTable[colIndex + 3][1],3);
					}
					
					if(activeSide == 2){
						drawEffect(p1,(eventScript[activeSide][1]-22),exitTable[colIndex + 3][0],
								exitTable[colIndex + 3][1],4);
					}

				}
				
				// The hit lands two frames after the last animation frame, so with 4 frames the
				// damage is applied on step 6.
				if(actionStep < rowIndex + 2){
					
					return;
				}
				
				applyAttack(activeSide,(int)colIndex,(int)eventScript[activeSide][1]);
				return;
			}
			
			
			
			// From here activeSide is the enemy row, 0 to 2.
			activeSide -= 10;
			actionStep += 1;
			switch(actionStep){
			
			
			case 1:
				
				for(rowIndex = 0, aliveCount = 0; rowIndex < 3; ++rowIndex){
					if((characters[rowIndex][0] > 0)&&(characters[rowIndex][2] > 0)){
						++aliveCount;
					}
				}
				

				if(aliveCount == 0){
					targetHero = -1;										
					actionStep = 0;											
					++eventStep;											
					return;
				}

				// pick a random living hero as the target
				for(rowIndex = 0, aliveCount = Math.abs(random.nextInt()) % aliveCount, targetHero = -1; targetHero < aliveCount; ++rowIndex){
					if((characters[rowIndex][0] > 0)&&(characters[rowIndex][2] > 0)){
						++targetHero;
					}
				}

				targetHero = (byte)(rowIndex-1);
				
				direction = (short) (battleCards[activeSide][2] - characters[targetHero][7]);
				// Enemy damage never drops below the floor in entityStats field 9 of its type.
				if(direction <= entityStats[battleCards[activeSide][0]][9]){
					direction =	entityStats[battleCards[activeSide][0]][9];
				}
				
				aiRowIndex = (short) targetHero;
			

				drawCell(p1,exitTable[targetHero][0],exitTable[targetHero][1],targetHero,0,0,0);
				drawCell(p1,exitTable[targetHero][0] - 30,exitTable[targetHero][1], battleCards[activeSide][0],1,0,0);

				break;
			case 2:
				drawCell(p1,exitTable[targetHero][0] + 7,exitTable[targetHero][1], targetHero,0,0,0);
				drawCell(p1,exitTable[targetHero][0] - 30,exitTable[targetHero][1], battleCards[activeSide][0],1,0,0);

				p1.setColor(0x00ff0000);
				p1.drawString(String.valueOf(direction), exitTable[targetHero][0] + 9, exitTable[targetHero][1] - (32 - 2), 20);

				break;

			case 3:
				drawCell(p1,exitTable[targetHero][0],exitTable[targetHero][1], targetHero,0,0,0);				
				drawCell(p1,exitTable[activeSide + 3][0],exitTable[activeSide + 3][1], battleCards[activeSide][0],0,0,0);

				p1.setColor(0x00ff0000);
				p1.drawString(String.valueOf(direction), exitTable[targetHero][0] + 9, exitTable[targetHero][1] - (32 + 2), 20);

				break;

			case 4:
				drawCell(p1,exitTable[targetHero][0],exitTable[targetHero][1], targetHero,0,0,0);				
				drawCell(p1,exitTable[activeSide + 3][0],exitTable[activeSide + 3][1], battleCards[activeSide][0],0,0,0);

				p1.setColor(0x00ff0000);
				p1.drawString(String.valueOf(direction), exitTable[targetHero][0] + 9, exitTable[targetHero][1] - (32 + 6), 20);

				applyAttack(activeSide,targetHero,-2);

				break;
			}
		

	}

/**
 * Applies a finished action. p1 is the actor, p2 the target row, and p3 is -2 for an enemy hit, -1
 * for melee, 0 to 19 for an item and 23 and up for a skill. actionStep always ends at 0, so the
 * next actor starts at frame 1.
 */
private void applyAttack(int p1, int p2, int p3){

	if(p3 >= -1){
		
		if(p3 == -1){
			battleCards[p2][1] -= direction;									// 普通攻击
		}
		
		if(p3 >= 23){														// 特殊攻击
			
			switch(p1){
				
			case 1:

				if(p3 == 23){
					battleCards[p2][4] -= direction;								

					if(battleCards[p2][4] < 0){
						battleCards[p2][4] = 0;
					}
					
					// Field 4 changed, so the entries after the current one are passed to
					// sortUnits.
					sortUnits(eventStep+1);
				}
				else if(p3 == 24){
					battleCards[p2][3] -= direction;								
					if (battleCards[p2][3] < 0){
						battleCards[p2][3] = 0;
					}
				}
				else if(p3 == 25){
					battleCards[p2][2] -= direction;								
					if (battleCards[p2][2] < 0){
						battleCards[p2][2] = 0;
					}
				}
				break;
				
			case 2:
				if(p3 > 23){
					// Hero 2's skills above 23 heal a quarter of the damage, or a quarter of the
					// enemy's remaining HP if that is less, capped at max HP. Example: 20 damage
					// on 12 HP heals 3.
					characters[p1][2] += (battleCards[p2][1] - direction >= 0)?direction>>2:battleCards[p2][1]>>2;
					if(characters[p1][2] > characters[p1][4]){
						characters[p1][2] = characters[p1][4];
					}
				}
				battleCards[p2][1] -= direction;
				break;
				
			case 0:
				battleCards[p2][1] -= direction;
				break;
			}
			
			// The skill's cost is in field 3 + p3, so skill 23 reads field 26.
			characters[p1][3] -= characters[p1][3 + p3];
		}
		

		if((p3 >= 0)&&(p3 <= 19)){	
			lastAction = 0;
			if(characters[p2][2] == 0){
				lastAction = 1;
			}

			addItemAttribute((byte)p3,(byte)p2);
			
			if((characters[p2][2] > 0)&&(lastAction == 1)){
				characters[p2][0] = 2;
			}
		}
		
		// A knocked-out enemy starts the knockout animation in drawUnit, which advances eventStep
		// itself; items never trigger it.
		if((battleCards[p2][1] <= 0)&&((p3 < 0)||(p3 > 19))){
			battleCards[p2][1] = 0;	
			actionPhase = 1;
		}
		else{
			
			if(p3 == -1){
				
				rowIndex = 0;
				if(characters[p1][22] == 27){		//	致命
					rowIndex += 250;
				}
				if(characters[p1][22] == 34){		//	致命+
					rowIndex += countTable[52][1] * countTable[ 34][1];
				}
							
				if(rowIndex > 800){
					rowIndex = 800;
				}					
							
				// On a successful roll eventStep is not advanced, so the same hero acts again; the
				// chance is capped at 800.
				if(!rollChance(rowIndex)){					
					++eventStep;
				}
			}
			else{
				++eventStep;
			}
		}
	}
	else{
		
		characters[p2][2] -= direction;								// 己方受击

		// targetHero is kept on a knockout because drawUnit draws and then clears it.
		if(characters[p2][2] <= 0){
			characters[p2][2] = 0;
			actionPhase = 1;
		}
		else{
			
			p1 = battleCards[p2][0];
			p1 = entityStats[p1][10];

			// Same extra-turn roll for enemies, with the chance taken from entityStats field 10 of
			// the enemy's type.
			if(!rollChance(p1)){
				++eventStep;
			}
			targetHero = -1;
		}
	}
	
	actionStep = 0;
}



	
	/**
	 * Adds amount to the counter for the id in characters[unitIdx][attrIdx]. At 20 the level in
	 * countTable[id + 18][1] goes up and the counter resets, dropping any excess: 18 + 5 gives one
	 * level and 0. Ids 28 to 31 add countTable[id][1] to fields 6 to 9, and id 32 adds it to field
	 * 4.
	 */
	private String levelUp(int unitIdx, int attrIdx, int amount){

		lastAction = characters[unitIdx][attrIdx] - 28;
		countTable[lastAction + 46][0] += amount;
		
		if(countTable[lastAction + 46][0] >= 20){
			countTable[lastAction + 46][1] += 1;
			countTable[lastAction + 46][0] = 0;

			bonusStat = -1;
			switch(lastAction + 28){

			case 0x1c:
			case 0x1d:
			case 0x1e:
			case 0x1f:
				bonusStat = lastAction + 6;
				break;				
			case 0x20:
				bonusStat = 4;
				break;
			}
			
			if(bonusStat >= 0){
				characters[unitIdx][bonusStat] += countTable[lastAction + 28][1];
			}

			return itemNames[lastAction + 28][0] + "升级！";
				
		}

		return "";
	}

/**
 * Knockout animation over three frames; p1 is the actor side and p2 the target row. Frame 3 clears
 * actionPhase and targetHero and moves on to the next entry.
 */
private void drawUnit(int p1, int p2, Graphics p3){

	if(p1 < 3){

		this.drawCell(p3, this.exitTable[p1][0], this.exitTable[p1][1], this.activeSide, 0, 0, 0);
		p2 += 3;
		if(this.actionStep == 0){
			this.drawCell(p3, this.exitTable[p2][0], this.exitTable[p2][1], this.battleCards[p2 - 3][0], 0, 0, 0);	
		}
	}	
	else{

		// Maps enemy sides 10 to 12 onto exitTable rows 3 to 5.
		p1 = p1 - 10 + 3;

		this.drawCell(p3, this.exitTable[p1][0], this.exitTable[p1][1], this.battleCards[p1 - 3][0], 0, 0, 0);
		if(this.actionStep == 0){
			this.drawCell(p3, this.exitTable[p2][0], this.exitTable[p2][1],p2,0,0,-1);
		}
	}

	this.actionStep = (byte)(this.actionStep + 1);
	
	switch(this.actionStep){
	
	case 1:		
		this.drawEffect(p3,1,this.exitTable[p2][0] + 7, this.exitTable[p2][1] + 10,2);
		break;	
	case 2:
		this.drawEffect(p3,2,this.exitTable[p2][0] + 7, this.exitTable[p2][1] - 20, 2);
		break;	
	case 3:
		this.drawEffect(p3,2,this.exitTable[p2][0] + 7, this.exitTable[p2][1] - 40, 2);

		this.actionPhase = 0;
		this.actionStep = 0;
		++this.eventStep;
		this.targetHero = -1;	
		break;
	}
}

}
