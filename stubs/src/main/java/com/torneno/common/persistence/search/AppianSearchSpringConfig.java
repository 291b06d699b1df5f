/* Stand-in for the server platform (not part of ix): the search-server Spring configuration. Elasticsearch is not
 * rebuilt: the client manager holds no connection and repositories are in memory. */
package com.torneno.common.persistence.search;

import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.es.client.ClientManager;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.torneno.suiteapi.type.Datatype;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianSearchSpringConfig {
  @Bean
  public ClientManager clientManager() {
    return new ClientManager();
  }

  /** Sets the schema on the repository and supplies it (an in-memory repository has no master to wait for). */
  public static Supplier<CdtRepo> getRobustMasterNotDiscoveredCdtRepoSupplier(CdtRepo repo, Schema<Datatype> schema) {
    repo.setSchema(schema);
    return Suppliers.ofInstance(repo);
  }
}
