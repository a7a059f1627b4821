/*
 * Holds one slider entry as a value with no setters: an id, a name, a path, a link and two
 * timestamp strings, each fixed by whichever constructor built it.
 */
package py.com.mambo.dermobeauty.slider;

public class SliderItem{

    private int id;
    private String nombre;
    private String path;
    private String link;
    private String createdAt;
    private String updatedAt;

    /**
     * Leaves id at 0 and both createdAt and updatedAt null.
     */
    public SliderItem(String nombre, String path, String link){
        this.nombre=nombre;
        this.path=path;
        this.link=link;
    }

    /**
     * Full form, keeping the id and both timestamps exactly as passed; the timestamps stay plain
     * strings and are never parsed or checked here.
     */
    public SliderItem(int id, String nombre, String path, String link, String createdAt, String updatedAt){
        this.id=id;
        this.nombre=nombre;
        this.path=path;
        this.link=link;
        this.createdAt=createdAt;
        this.updatedAt=updatedAt;
    }

    public int getId(){
        return id;
    }

    public String getNombre(){
        return  nombre;
    }

    public String getPath(){
        return  path;
    }

    public String getLink(){
        return link;
    }

    public String getCreatedAt(){
        return createdAt;
    }

    public String getUpdatedAt(){
        return updatedAt;
    }



}
