package py.com.mambo.dermobeauty.slider;

/**
 * Fields have no setters, so the values a constructor sets never change afterwards.
 */
public class SliderItem{

    private int id;
    private String nombre;
    private String path;
    private String link;
    private String createedAt;
    private String updateAt;

    /**
     * Leaves id at 0 and both createedAt and updateAt null.
     */
    public SliderItem(String nombre, String path, String link){
        this.nombre=nombre;
        this.path=path;
        this.link=link;
    }

    public SliderItem(int id, String nombre, String path, String link, String createedAt, String updateAt){
        this.id=id;
        this.nombre=nombre;
        this.path=path;
        this.link=link;
        this.createedAt=createedAt;
        this.updateAt=updateAt;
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

    public String getCreateedAt(){
        return createedAt;
    }

    public String getUpdateAt(){
        return updateAt;
    }



}
