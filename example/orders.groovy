// Does the host's part: starts the configuration, opens an execution context, calls a few SQL
// functions the way a service would, and closes both contexts. Run: mvn -B -q compile exec:java
import io.toro.gloop.engine.GloopExecutionContext
import io.toro.gloop.object.property.GloopModel
import io.toro.martini.SqlConfiguration
import io.toro.martini.SqlMethods
import org.springframework.context.annotation.AnnotationConfigApplicationContext

def spring = new AnnotationConfigApplicationContext(SqlConfiguration)
def context = new GloopExecutionContext()
try {
    SqlMethods.executeSql('orders', 'create table orders(id int auto_increment primary key, customer varchar(20), amount int)',
            null, context)
    [ann: 30, bob: 12, cy: 7].each { customer, amount ->
        def parameters = new GloopModel('sqlParameters')
        parameters.set('customer', customer)
        parameters.set('amount', amount)
        SqlMethods.executeSql('orders', 'insert into orders(customer, amount) values (:customer, :amount)', parameters, context)
    }

    def parameters = new GloopModel('sqlParameters')
    parameters.set('least', 10)
    def cursor = SqlMethods.getCursorForSelectStatement('orders',
            'select * from orders where amount >= :least order by id', parameters, 'order', null, false, context)
    println 'Orders of 10 or more:'
    while (cursor.nextRecord())
        println "    ${cursor.value}"

    println "Orders in all: ${'orders'.sql { sql -> sql.firstRow('select count(*) as n from orders').n }}"
}
finally {
    context.close()
    spring.close()
}
