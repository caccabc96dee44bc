/*
 * Models one floor of a scoped venue: its number, name, description and the plan drawn for it. The
 * full constructor also fills the inherited id, scope and modification fields. A static comparator
 * sorts levels by number.
 */
package com.brinovo.android.backspin.common.model.navigation;

import com.brinovo.android.backspin.common.model.venue.ScopeModel;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Comparator;

public class Level extends ScopeModel {

  public static final double DEFAULT_LEVEL_HEIGHT_METERS = 3.0;

  private int levelNumber;

  /**
   * In this annotation LevelPlan names the string constant declared below, not the class, so the
   * JSON key is levelPlanDTO.
   */
  @SerializedName(LevelPlan)
  private LevelPlan levelPlan;

  private String levelName;

  private String levelDescription;

  public Level() {
    // Intentionally left empty.
  }

  /**
   * this() runs the empty constructor first; the scope goes through setScopeId, while id and
   * modifiedAt are written as inherited fields.
   */
  @SuppressWarnings("unused")
  public Level(int id, int scopeId, String modifiedAt, int levelNumber, LevelPlan levelPlan, String levelName,
               String levelDescription) {
    this();
    this.id = id;
    this.setScopeId(scopeId);
    this.modifiedAt = modifiedAt;
    this.levelNumber = levelNumber;
    this.levelPlan = levelPlan;
    this.levelName = levelName;
    this.levelDescription = levelDescription;
  }

  /**
   * Property-name constants; LevelPlan also serves as the JSON key of the plan field above.
   */
  public static final String LevelNumber = "levelNumber";
  public static final String LevelPlan = "levelPlanDTO";
  public static final String LevelName = "levelName";
  public static final String LevelDescription = "levelDescription";

  public String getLevelDescription() {
    return levelDescription;
  }

  public String getLevelName() {
    return levelName;
  }

  public int getLevelNumber() {
    return levelNumber;
  }

  public LevelPlan getLevelPlan() {
    return levelPlan;
  }

  @Override
  public String toString() {
    return "Level{" +
            "levelNumber=" + levelNumber +
            ", levelPlan=" + levelPlan +
            ", levelName='" + levelName + '\'' +
            ", levelDescription='" + levelDescription + '\'' +
            '}';
  }

  public void setLevelNumber(int levelNumber) {
    this.levelNumber = levelNumber;
  }

  public void setLevelPlan(LevelPlan levelPlan) {
    this.levelPlan = levelPlan;
  }

  public static final Comparator<Level> COMPARATOR_LEVEL_ASCENDING = new Comparator<Level>() {
    @Override
    public int compare(Level lhs, Level rhs) {
      // Explicit comparisons are used because subtracting the numbers could overflow. For level
      // numbers -1 and 2 this returns -1, so the lower floor sorts first.
      return lhs.getLevelNumber() < rhs.getLevelNumber() ? -1
          : (lhs.getLevelNumber() == rhs.getLevelNumber() ? 0 : 1);
    }
  };

  /**
   * With source retention the compiler discards this annotation, so it is not visible at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Properties {
  }
}
