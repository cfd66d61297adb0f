/*
 * Holds one scene: a tile map loaded from a path built from the map id, the map's own actors and a
 * vector of effects. Each frame, update() first drops actors whose health is 0 or less, paying the
 * hero money and experience through GameScreen2's static fields, then updates the survivors and
 * the effects. paintActors merges the hero, GameScreen2.monsters and this map's actors into one
 * array and sorts it by posY before drawing, then draws the effects on top. allocateActors must
 * run before setActor. The constructor points Unit.scene at the new map.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameMap {
	//场景地图
	public int mapId;
	/*地图名称 */
	public String mapName;
	/**
	 * Read only when mapId is below 90; with one entry, 0 is the only id in that range it covers.
	 */
	public static final String [] mapNames=
		{"map1"
	};
	/* 地形,图块 */
	public TileMap tileMap;
	
	
	public Unit [] actors;
	public Vector effects;
	
	
	public GameMap(int mapId)
	{
		this.mapId=mapId;
		// The tile map resource path is "/" followed by the id, so map 0 loads "/0".
		tileMap=new TileMap("/"+this.mapId);
		if (mapId<90)
		mapName=mapNames[mapId];
		else
	    mapName=null;	
		// Static back-reference shared by all units; constructing another GameMap repoints it.
		Unit.scene=this;
	}
	
	public void allocateActors(int count)
	{
		actors=new Unit[count];
	}
	
	//setActor
	public void setActor(int index,Unit source) {
		// Each slot gets its own new Unit built from source, so one template can fill several
		// slots, as GameScreen2.init does.
		actors[index] = new Unit(source);
	}
	
	/**
	 * Builds a fresh array of length actors + monsters + 1 on every call: the hero first, then
	 * monsters in vector order, then map actors. For example, 5 actors and no monsters gives 6
	 * entries.
	 */
	public Unit[]  getAllActors() {
		Unit[] actorList = null;

	    // 获取 actors 数量
	    int numActors = 0;
	    if (actors != null && actors.length > 0) {
	        numActors = actors.length;
	    }

	    // 获取 monsters 数量
	    int numMonsters = 0;
	    if (GameScreen2.monsters != null) {
	        numMonsters = GameScreen2.monsters.size();
	    }

	 // 创建合并后的数组
	    actorList = new Unit[numActors + numMonsters +1];

	    // 将 hero 放在第一个位置
	    int index = 0;
	    actorList[index++] = GameScreen2.hero;

	    // 合并 monsters
	    for (int i = 0; i < numMonsters; i++) {
	        actorList[index++] = (Unit) GameScreen2.monsters.elementAt(i);
	    }

	    // 合并 actors
	    for (int i = 0; i < numActors; i++) {
	        actorList[index++] = actors[i];
	    }
		
		return actorList;
	}
	
	//draw all
	public  void paintActors(Graphics g) {
		// The bubble sort orders by ascending posY and swaps only on strictly greater, so equal
		// rows keep their merge order. Units lower on screen are drawn later and overlap those
		// above.
		Unit[] actorList = getAllActors();
        int n = actorList.length;
        Unit temp = null;

        // 冒泡排序
        for (int i = 0; i < n - 1; i++) {
            for (int j = 0; j < n - 1 - i; j++) {
                if (actorList[j].posY > actorList[j + 1].posY) {
                    // 交换 j 和 j+1
                    temp = actorList[j + 1];
                    actorList[j + 1] = actorList[j];
                    actorList[j] = temp;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            // 绘制每个对象
			actorList[i].draw(tileMap, g);
        }

        
		//display effects
		if (effects != null) {
			// Effects are drawn after every unit, so they always appear over them.
			for (int i = 0; i < effects.size(); i++)
			 {
				    Actor effect= (Actor) effects.elementAt(i);
                    effect.draw();
                }
        }
	 }
	
	public void update() {
		//remove dead actor
		removeDeadActors();
		//update all actor in map
		updateActors();
		//update effect actor
		if (effects != null) {
			//removed end actor
			    for (int i = 0; i < effects.size(); i++) {
				    Actor effect=(Actor) effects.elementAt(i);
                    // Status 3 marks a finished effect, which is taken out before the update pass.
                    if (effect.status == 3) {
                        effects.removeElementAt(i);
                    }
                }
			//update all actor
			for (int i = 0; i < effects.size(); i++)
			 {
				    Actor effect= (Actor) effects.elementAt(i);
                    effect.update();
                }
        }
	}
	private void updateActors() {
		// Both loops over actors return early on a null or empty array.
		if (actors==null||actors.length==0) return;
		for (int i = 0; i < actors.length; i++) {
			actors[i].update();
			}
		}
	private  void removeDeadActors() {
       if (actors==null||actors.length==0) return;
		// Starts at the full length and drops by one per kill, so it sizes the compacted array
		// exactly.
		int activeCount = actors.length;
		for (int i = 0; i < actors.length; i++) {
			   // Reward roll: `Math.abs` of `nextInt() % 100` is 0 to 99. With `goldBonus` 20
			   // and a roll of 50 this gives 120 * 50 / 100 = 60. Exp for a level 1 actor with no
			   // bonus is 100 * 160 / 100 = 160.
			   if (actors[i].health <= 0)
			   {
	                // 随机奖励值与经验值
	                GameScreen2.lastMoney = (short)((100 + GameScreen2.hero.goldBonus) * Math.abs(new Random().nextInt() % 100) / 100);
	                GameScreen2.hero.money += GameScreen2.lastMoney;
	                GameScreen2.lastExp = (short)((100 + GameScreen2.hero.expBonus) * (80 * (actors[i].level + 1)) / 100);
	                GameScreen2.hero.exp += GameScreen2.lastExp;
	                // paintPlay counts this down once per frame while it shows the floating reward
	                // numbers.
	                GameScreen2. popupTimer = 10;
			       // Nulling the slot marks it for the compaction below.
			       actors[i]=null;
			       // Called once per kill, after the exp has been added.
			       GameScreen2.hero.levelUp();
			       activeCount--;
			  }
			}
		// Survivors are copied in their original order, so the indexes of later actors shift down
		// after a kill.
		Unit [] newActors=new Unit[activeCount];
		int index=0;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i]!=null)
			{
				newActors[index]=actors[i];
				index++;
			}
		}
		
		actors=newActors;
	}

	
}
