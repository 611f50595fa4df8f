/*
 * A MIDlet that shows heap figures on a form and forces garbage collection on a background thread,
 * with the interval read from a numeric field and kept in a record store. startApp builds
 * everything once through initApp, which loads the saved interval, appends the field and three
 * memory lines, then starts run. refreshData overwrites form items 1 to 3, so it relies on initApp
 * appending them in that order. Commands trigger a manual collection, a heap-filling pass, hiding
 * the screen, or exit, which saves the interval.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Main
    extends MIDlet implements CommandListener, Runnable{
	
	private Display display;
	
	/**
	 * Total heap size captured once in initApp; the third memory line shows how far the total has
	 * moved from it.
	 */
	private int firstmem;
    
	private String delay;

    private final Command cmdClear = new Command("Очистка", Command.OK, 1);
    private final Command cmdMore = new Command("Выделить", Command.SCREEN, 2);
    private final Command cmdMini = new Command("Свернуть", Command.SCREEN, 3);
    private final Command cmdExit = new Command("Выход", Command.EXIT, 4);

    private RecordStore rs;
    
    Form frm = new Form("Auto Heap");
    
    // Периодическая очистка памяти с интервалом из поля ввода
    // (пока в поле нет числа больше нуля - с последним заданным интервалом)
    public void run() 
    {
    	// Keeps the last positive value, so an empty field or 0 leaves the previous interval in
    	// effect.
    	int period = 10; // По умолчанию 10 секунд
    	for(;;) 
    	{
    		try 
    		{
    			System.gc();
    			Runtime.getRuntime().gc();
    			refreshData();
    			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    			try
    			{
    				// Item 0 is the TextField, the first item initApp appends.
    				int sec = Integer.parseInt(((TextField)frm.get(0)).getString());
    				if(sec > 0) period = sec;
    			}
    			catch(NumberFormatException e)
    			{}
    	        // Seconds to milliseconds, e.g. 30 gives 30000; any exception is swallowed and the
    	        // loop simply continues.
    	        Thread.currentThread().sleep(period*1000);
    		}
    		catch(Exception e) 
    		{}
    	}
    }

    protected void destroyApp(boolean unconditional) 
    {
    	// Запись в RS (сохранение ранее заданных настроек)
    	delay=((TextField)frm.get(0)).getString();
    	try
    	{
    		// Only a nonzero number is written; an empty field fails to parse and leaves record 1
    		// as it was.
    		if(Integer.parseInt(delay)!=0)
    		{
	    		// Record 1 always exists here because initApp adds it when the store is empty.
	    		rs.setRecord(1, delay.getBytes(), 0,delay.length());
    		}
    	}
    	catch (Exception e){System.out.println(e);}
    
    	// Сохранение изменений и закрытие rS 
    	try
    	{
    		rs.closeRecordStore();
    	}
    	catch (Exception e){System.out.println(e);}
        
        notifyDestroyed();
    }
    
    protected void pauseApp() 
    {
    }
    
    protected void startApp() 
    {
    	// A null display means the first start; later starts only refresh the numbers.
    	if(this.display == null) 
    	{
    		initApp(); 
    	}
    	else
    	{
    		refreshData();
    	}
    	
    }
    
    private void initApp() 
    {
    	
    	// Первая запись
    	firstmem=(int)Runtime.getRuntime().totalMemory(); //Текущий размер heap

    	
        // Открываем
        try 
        {  
      	    rs = RecordStore.openRecordStore("[AutoHeap]", true);
	    }
	    catch (Exception e){System.out.println(e);}

	    // Задаем исходные данные. Берем ранее заданные параметры, или все по умолчанию.
		delay="10"; // По умолчанию 10 секунд
	    try
	    {
		    // Если хранилище пустое, записываем значение по умолчанию.
	    	if (rs.getNumRecords()==0) rs.addRecord( delay.getBytes(), 0, delay.length());
	    	// Читаем сохраненное значение.
	    	delay = new String(rs.getRecord(1));  
	    }
	    catch (Exception e){System.out.println(e);} 
        
        this.display = Display.getDisplay(this);
        display.setCurrent(frm);
        frm.setCommandListener(this);
        frm.addCommand(this.cmdClear);
        frm.addCommand(this.cmdMore);
        frm.addCommand(this.cmdMini);
        frm.addCommand(this.cmdExit);
    	// Four digits at most, so the interval is capped at 9999 seconds.
    	frm.append(new TextField("Период очистки (сек):",delay, 4, TextField.NUMERIC));
    	frm.append("Всего: "+Long.toString(Runtime.getRuntime().totalMemory())+"\n");
    	frm.append("Свободно: "+Long.toString(Runtime.getRuntime().freeMemory()));
    	frm.append("Выделено: "+Long.toString(Runtime.getRuntime().totalMemory()-firstmem)+"\n");
    	refreshData();
    	// Started only after the form is filled, because run reads item 0 and refreshData replaces
    	// items 1 to 3.
    	new Thread(this).start(); // Запускаем сам процесс 

    }


    private void refreshData() {

    	frm.set(1,new StringItem(null,"Всего: "+Long.toString(Runtime.getRuntime().totalMemory())+"\n"));
        frm.set(2,new StringItem(null,"Свободно: "+Long.toString(Runtime.getRuntime().freeMemory())+"\n"));
        frm.set(3,new StringItem(null,"Выделено: "+Long.toString(Runtime.getRuntime().totalMemory()-firstmem)+"\n"));
        
    }
    
    // Функция выделения памяти. 
    private void allocateHeap() 
    {
    	boolean end=false; 	// Флаг
    	int step; 	// Шаг
    	step = 0;
    	
    	while (!end)	// Пока можно выделить память Делаем в цикле
        {	
        	end=true;
        	// Each pass asks for 10240 more ints: 10240, then 20480, and so on, until allocation
        	// fails.
        	step=step+10*1024; // Увеличиваем размер массива на 10240 элементов
        	
        	try
			{
				// The array becomes unreachable at the end of the pass, so only the growing
				// request size matters.
				int[] temp = new int[step];  
				end = false;
			}
			catch( OutOfMemoryError e )
			{
				end = true;
			}	
        }
    }
    
    public void commandAction(Command c, Displayable d) 
    {
    	if(c == this.cmdClear)
    	{
    		System.gc();
    		Runtime.getRuntime().gc();
    		refreshData();
    	}
    	else if(c == this.cmdMini)
		{
    		// A null displayable asks the device to move the MIDlet to the background.
    		display.setCurrent(null);
		}
    	else if(c == this.cmdMore)
    	{
    		allocateHeap();
    		System.gc();
    		Runtime.getRuntime().gc();
    		refreshData();
    	}
    	else 
    	{
    		// Reached only by cmdExit, the one command not tested above.
    		this.destroyApp(true);
    	}
    }
    
}
