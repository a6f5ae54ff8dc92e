package unnamed;

import javax.microedition.lcdui.Graphics;

import velnelix.MSpriteData;
import velnelix.MSpriteLoader;

/*--------------------------------------------------------------------------*
 *  ::->SPRITE                                                              *
 *--------------------------------------------------------------------------*
 * Los datos de cada sprite se guardan en un pool estático compartido,
 * indexado por el id del sprite.
 *--------------------------------------------------------------------------*/
public final class Sprite {

 private int spriteId, frame, frameOffset, frameCount;
 private boolean          finished=false;
 private long             lastFrameTime;
 private static MSpriteData[]     spriteData;
 private int              x,y;
 private int              frameIndex;

 /**
  * idx -> índice del sprite en el pool, path y dataPath -> recursos de los datos del sprite,
  * poolSize -> tamaño inicial del pool.
  */
 public Sprite(int idx, String path, String dataPath, int _x, int _y, int poolSize){
  // On first construction idx must be below poolSize; growth applies only on later constructions,
  // and only to exactly idx+1.
  if(spriteData==null) { // Inicializamos el array principal.
   spriteData = new MSpriteData[poolSize];
  } else if (idx >= spriteData.length) { // Crecemos el pool.
   System.out.println("id de pool mayor al permitido.. se expande el pool de datos.. evitarlo por favor");
   MSpriteData[] temp = new MSpriteData[idx+1];
   for(int i=0; i<spriteData.length; i++) {
    temp[i] = spriteData[i];
   }
   spriteData = temp;
  }

  try  {
   spriteId=idx;
   // Data is loaded once per id; later sprites with the same idx share it and their paths are not
   // read.
   if(spriteData[spriteId]==null){
    spriteData[spriteId]=MSpriteLoader.loadMSprite(path, dataPath);
   }
  }  catch(Exception e)  {System.out.println("error al tratar de crear data de sprites");e.printStackTrace();}
  x=_x; y=_y;
 }


//*****************************************
//              METODOS
//*****************************************

 /*  ::->ESTABLECER FRAME
 * Asigna la animación y calcula su número de subframes.     */
 public final void setFrame(int f){
  frame=f;
  int d=(frame<<1); // frame*2
  // animations holds the first and last frame-table entries of each animation, e.g. 4 and 7 give 4
  // subframes.
  frameCount=spriteData[spriteId].animationTable[d+1]-spriteData[spriteId].animationTable[d]+1;
  setFrameOffset(0);
  finished=false;
 }

 public final int getFrameWidth(){
  int idx=frameIndex<<1;
  short start = spriteData[spriteId].framePoolRanges[idx];
  short end = spriteData[spriteId].framePoolRanges[idx+1];
  return end - start;
 }

 /*  ::->SETFRAMEOFFSET
 * dependiendo de estado actual.   */
 public final void setFrameOffset(int offset){
  frameOffset=offset;
  lastFrameTime=Main.GameCanvas.frameTime;
  // frameTable has four ints per entry: the first picks the frame and the second is the duration.
  frameIndex  =spriteData[spriteId].frameTable[(spriteData[spriteId].animationTable[frame<<1]+frameOffset)<<2];
 }

 /*  ::->PROGRESS
 * Según el tiempo transcurrido pasa al siguiente subframe.    */
 public final void advance(){
  int d=((spriteData[spriteId].animationTable[frame<<1]+frameOffset)<<2);
  // Duration is in 100 ms units: a value of 3 holds the subframe for at least 300 ms.
  if((Main.GameCanvas.frameTime-lastFrameTime)/100L  < spriteData[spriteId].frameTable[1+d])
   return;
  lastFrameTime=Main.GameCanvas.frameTime;

  // Si esta en el penultimo frame marcamos la animación como terminada.
  if(frameOffset>=frameCount-2)
   finished=true;

  if(frameOffset>=frameCount-1){ // Si está en el último frame.
   setFrameOffset(0);
  }else
   setFrameOffset(frameOffset+1);
 }

/*--------------------------------------------------------------------------*
 * ::.DIBUJAR                                                               *
 *--------------------------------------------------------------------------*/
 public final void draw(Graphics g){

   if(spriteData[spriteId].imageData==null) {
    System.out.println("no hay imagenes cargadas para esta sprite");
     return;
   }

   // frameRanges holds a start and an end into pieces for each frame; getFrameWidth returns the
   // same difference.
   int index   = spriteData[spriteId].framePoolRanges[(frameIndex<<1)  ];
   int frlength= spriteData[spriteId].framePoolRanges[(frameIndex<<1)|1];

   int srcX, srcY, srcW, srcH, transform;
   while(index < frlength){

    // Each piece is four shorts: tile, x, y and flags. Each tile is four values: source x, y,
    // width and height.
    int tileIndex  = spriteData[spriteId].framePoolTable[index++]<<2; // tiles index
    short pieceX  = spriteData[spriteId].framePoolTable[index++];
    short pieceY  = spriteData[spriteId].framePoolTable[index++];

    byte transflags = (byte)spriteData[spriteId].framePoolTable[index++];

    // The index has already moved past this piece, so skipping keeps the loop in step.
    if((transflags&1)!=0)
     continue; // pieza oculta, no se pinta

    transform  = transflags;

    srcX=spriteData[spriteId].imageClipPool[tileIndex++];
    srcY=spriteData[spriteId].imageClipPool[tileIndex++];
    srcW=spriteData[spriteId].imageClipPool[tileIndex++];
    srcH=spriteData[spriteId].imageClipPool[tileIndex  ];

    // Flag value 4 is drawn with transform 3; other values pass through unchanged as the
    // transform.
    if(transform==4)
     transform=3;

    g.drawRegion(spriteData[spriteId].imageData,srcX,srcY,srcW,srcH,transform,
             pieceX+x, pieceY+y, 0);
   }

 }

  public final int getY(){
   return y;
  }
  public final void setX(int _x){
   x=_x;
  }
  public final void setY(int _y){
   y=_y;
  }

 public final boolean isFinished(){
  return finished;
 }

 public final void reset(){ spriteData[spriteId].loadPoolImage(); }

/**
 * Sprites created before clearing keep their ids but lose their data; new sprites rebuild the
 * pool.
 */
public static void clearPool(){
  spriteData = null;
}

}
