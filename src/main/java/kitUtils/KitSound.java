package kitUtils;

import Main.MainManager;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Caches up to MAX_SFX MIDI players in fixed slots. loadedSoundsId[i] holds the sound id in slot
 * i, or -1 when the slot is empty. Playback is deferred: playSound only records what to play, and
 * start() plays it.
 */
public class KitSound {
    // opciones de música
    public static final byte SFX_MENU             = 0;
    public static final byte SFX_LETS_PLAY        = 1;
    public static final byte SFX_GAME_OVER        = 2;
    public static final byte SFX_WRONG             = 3;
	public static final byte SFX_GROUP_EXPLOCION         = 4;
	public static final byte SFX_BOMB_EXPLOCION         = 5;
    
	/**
	 * There are six sound ids but only four slots, so loading a fifth distinct sound evicts an
	 * older one.
	 */
	private static final int MAX_SFX = 4;

	//array con 4 sonidos a la vez que podrán cargar en memoria
    public static Player[] sounds;
    public static byte[] loadedSoundsId;
    public static byte currentSound;
    public static boolean loopSound = false;
    /**
     * Next slot to evict once all slots are full. It cycles 0..MAX_SFX-1, so evictions go
     * 0,1,2,3,0,...
     */
    public static byte lastDeleted = 0;
    
    public static long sleepTime;
	/**
	 * Constructor
	 */
	public KitSound() {
		// These fields are static, so every construction replaces the slots shared by all
		// instances.
		sounds = new Player[ MAX_SFX ];		
		loadedSoundsId = new byte[ MAX_SFX ];
		
		for( int i = 0; i < loadedSoundsId.length; i++ ) {
			// -1 marks an empty slot. Sound ids start at 0, so it never matches a real id.
			loadedSoundsId[i] = -1;
		}
		
		currentSound = -1;
	    sleepTime = MainManager.currentTime;
	}
	
	/**
	 * Returns the slot index holding soundId, or -1 on failure. A sound that is already loaded
	 * returns its existing slot without reloading.
	 */
	public int loadSound( byte soundId ) {
		byte slotId = -1;
		
		//ya esta cargado
		for( int i = 0; i < loadedSoundsId.length; i++ ) {
			if( loadedSoundsId[i] == soundId ) {
				return i;
			}
		}
		
		// The loop stops at the first hit, so the lowest free index is used.
		for( int i = 0; i < loadedSoundsId.length && slotId == -1; i++ ) {
			if( loadedSoundsId[i] == -1 ) {
				slotId = (byte) i;
			}
		}
		
		// Si no hay slot vacio, borrar sonido lastDeleted
		if( slotId == -1 ) {
			// With every slot full, the slot at lastDeleted is emptied and reused. lastDeleted
			// then advances, so loads of four new sounds in a row evict slots 0,1,2,3 in turn.
			try {
				unloadSound( lastDeleted );
				slotId = lastDeleted;
				
				lastDeleted++;
				if( lastDeleted == MAX_SFX ) {
					lastDeleted = 0;
				}
				
			} catch(Exception e) {
				// el intento por default ha salido mal...
				return -1;
			}
		}
		
		try {
			// The leading "/" makes the file name absolute from the root of the jar.
			InputStream in = getClass().getResourceAsStream( "/"+getSoundString( soundId ) );
			
			sounds[ slotId ] = Manager.createPlayer(in, "audio/midi");
			// The id is recorded only after the player is created. A failed creation leaves the
			// slot marked empty and returns -1.
			loadedSoundsId[ slotId ] = soundId;
			return slotId;
		} 
		catch (Exception e) {}
		
		return -1;
	}

	/**
	 * Does nothing for an empty slot. A started player is stopped before close.
	 */
	public void unloadSound( int index ) {
		try {
			if( sounds[index] == null ) {
				return;
			}
			
			if( sounds[index].getState() == Player.STARTED ) {
				sounds[index].stop();
			}
			
			sounds[index].close(); // Libera la mayoría de recursos
			sounds[index] = null;
	        // The id is cleared only after close succeeds. On MediaException the slot keeps its
	        // player and id.
	        loadedSoundsId[index] = -1;			
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
	
	public void unloadAll() {
		for( int i = 0; i < loadedSoundsId.length; i++ ) {
			if( loadedSoundsId[i] != -1 ) {
				unloadSound( i );
			}
		}
		
		currentSound = -1;
		// The gc request lets the closed players' memory be reclaimed before new sounds are
		// loaded.
		System.gc();
	}
    
    /**
     * Reproduce un sonido si MainManager.SoundOn = true
     * Si el sonido no esta cargado, lo cargará.
     * @param soundToPlay Sonido a reproducir.
     * @param loop Si el sonido se reproduce en bucle.
     */
    public void playSound( byte soundToPlay, boolean loop ) {
    	//no Activar el sonido 
    	if(!MainManager.SoundOn)
    		return;
    		
        // Reproducir loop
        loopSound = loop;

        // If loadSound fails, play_index becomes -1, and a currentSound of -1 means nothing is
        // pending.
        int play_index = 0;
        boolean ya_cargado = false;
        
        //ya esta cargado este sonido?
        for( int i = 0; i < loadedSoundsId.length && !ya_cargado; i++ ) {
        	if( loadedSoundsId[i] == soundToPlay ) {
        		ya_cargado = true;            		
        		play_index = i;
        	}
        }
        
        //no lo he encontrado?
        if( !ya_cargado ) {
        	play_index = loadSound( soundToPlay );            	
        }

        currentSound = (byte) play_index;
    }

    /**
     * Hace un stop de todos los sonidos
     */
   public void stopSounds() {
	   // Stops and deallocates only players that are playing. Slots with no player get their id
	   // reset to -1.
	   for( int i = 0; i < sounds.length; i++ ) {
		   if( sounds[i] != null ) {
			   try {
			       if( sounds[i].getState() == Player.STARTED ) {
				       sounds[i].stop();
				       
				       sounds[i].deallocate();
				       sounds[i].deallocate();
				   }
			   }
			   catch(MediaException e) {
				   e.printStackTrace();
			   }
		   }
		   else {
		       loadedSoundsId[i] = -1;
		   }
	   }
	   
	   currentSound = -1;
    }
    
    
    /**
     * Called repeatedly. It does the real playback for whatever playSound recorded. While nothing
     * is pending, it runs at most once every 200 ms.
     */
    public void start() {
    	//sin sonido pendiente, no se vuelve a procesar antes de 200 ms

    	if(MainManager.currentTime - sleepTime < 200 && currentSound == -1)
    		return;
    	
	    // The timer is reset before the pending check, so idle calls restart the 200 ms wait each
	    // time they get through.
	    sleepTime = MainManager.currentTime;

	   	try {
	       	//no hay sonido pendiente de reproducir
	   		if(currentSound == -1)
	   			return; 
	  	   	
	          // Stop sonido
	   		for( int i = 0; i < sounds.length; i++ ) {
	   			// Stops every playing sound except the current looping one, so at most one sound
	   			// plays at a time.
	   			if( sounds[i] != null ) {
	   				try {
	   				    //estoy reproduciendo????
	   					if( sounds[i].getState() == Player.STARTED ) {
	   						//estoy en cualquier sonido que no sea un loop!!!
	   						if(!loopSound || (loopSound && i != currentSound)) {
	   							sounds[i].stop();
	   							
	   							sounds[i].deallocate();
	   							sounds[i].deallocate();
	   						}
	   					}
	   				}
					catch( Exception e ) {
						e.printStackTrace();
					}
	   			}
	   		}



	   		// start loop
	   		if( loopSound && sounds[ currentSound ].getState() != Player.STARTED ) {
     	   	    // A loop is started only if it is not already playing, and currentSound stays set.
     	   	    // Later calls therefore keep it going instead of restarting it.
     	   	    sounds[ currentSound ].start();
	   		}


			// A one-shot sound is stopped if already playing, started from the beginning, and then
			// cleared so it plays only once.
			if( !loopSound ) {
				if( sounds[ currentSound ].getState() == Player.STARTED ) {
					sounds[ currentSound ].stop();
		
					//Libera la mayoria de resources asignados
					sounds[ currentSound ].deallocate();
				    //Asegura que todos los recursos son liberados
					sounds[ currentSound ].deallocate();
				}
				
				sounds[ currentSound ].start();
				currentSound = -1;
			}
			
	   	} catch (MediaException e) {
	   		e.printStackTrace();
	   	}	   	
    }
  
    /**
     * Maps a sound id to its resource file name. Unknown ids return null.
     */
    public String getSoundString( byte soundId ) {
    	switch( soundId ) {
    		case SFX_MENU:
    			return "MainMenu.mid";

   			case SFX_LETS_PLAY:
                return "LetsPlay.mid";
   			
   			case SFX_GAME_OVER:
   				return "GameOver.mid";

   			case SFX_WRONG:
   			    return "Wrong.mid";

   			case SFX_GROUP_EXPLOCION:
   			    return "GroupSelected.mid";

   			case SFX_BOMB_EXPLOCION:
   			    return "BombExplocion.mid";

    	}
    	return null;
    }
}
