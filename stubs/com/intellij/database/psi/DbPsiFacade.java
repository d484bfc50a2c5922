// Stand-in for the database plug-in's DbPsiFacade: the project's data sources and the settings-change topic.
package com.intellij.database.psi;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DbPsiFacade {
  public static final Topic<Listener> TOPIC = new Topic<>("DbPsiFacade", Listener.class);

  private final List<DbDataSource> dataSources = new CopyOnWriteArrayList<>();

  public interface Listener extends EventListener {
    void onChanged(@Nullable DbDataSource dataSource);
  }

  public static @NotNull DbPsiFacade getInstance(@NotNull Project project) {
    return project.getService(DbPsiFacade.class);
  }

  public @NotNull List<DbDataSource> getDataSources() { return dataSources; }

  public void addDataSource(@NotNull DbDataSource dataSource) { dataSources.add(dataSource); }

  public @Nullable DbDataSource findDataSource(@Nullable String dataSourceId) {
    for (DbDataSource dataSource : dataSources) {
      if (dataSource.getUniqueId().equals(dataSourceId)) return dataSource;
    }
    return null;
  }
}
