/*
 * A unit on the map, with its cell, team, hit and skill points, turn flags and skill list. Team 0
 * reads names, skills, attributes and frame from the character tables in GameData, and any other
 * team reads them from the monster tables.
 */
package unnamed;

import java.util.Vector;

public class Entity
{
	int id;
	int team;
	int col;
	int row;
	int hp;
	int sp;
	boolean moved = false;
	boolean acted = false;
	Vector skills = new Vector();
	short[] info;
	
	Entity(int n, int o, int p, int q)
	{
		id = n;
		col = o;
		row = p;
		team = q;
		byte[] r = team == 0 ? GameData.characterSkills[id] : GameData.monsterSkills[id];
		for(int s = 0; s < r.length; ++s) skills.addElement(new Integer(r[s]));
	}
	
	short[] computeInfo()
	{
		short[] n = team == 0 ? GameData.characterAttrs[id] : GameData.monsterAttrs[id];
		short[] o = new short[n.length];
		// Adds modifier row 0 to each base attribute, so a base of 30 with a modifier of 2 gives
		// 30 + 2 = 32.
		for(int p = 0; p < n.length; ++p) o[p] = (short)(n[p] + GameData.attrModifiers[0][p]);
		return o;
	}
	
	int nameId()
	{
		return team == 0 ? GameData.characterNames[id] : GameData.monsterNames[id];
	}
	
	int frame()
	{
		return team == 0 ? GameData.characterData[id][13] : GameData.monsterData[id][16];
	}
}
