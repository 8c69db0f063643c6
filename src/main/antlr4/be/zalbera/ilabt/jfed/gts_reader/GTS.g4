/*
 * GTS topology DSL, as gts.GtsDslWriter writes it:
 *   type Name { layoutX = "1.0"  host { id = "h1"  port { id = "p1" } }  link { ... }  adjacency h1.p1, l1.src }
 * A composite without "type" is an instance. Nesting rules are checked by gts.GtsDslReader.
 * Generate without listener (GTSListener/GTSBaseListener are kept by hand); GTSRuleContext dispatches to them.
 */
grammar GTS;

options { contextSuperClass = GTSRuleContext; }

id : ID | ATOMICTYPE | COMPOSITE_DEFINITION | PORT | ADJACENCY ;

property : id '=' value ;

port : PORT '{' element* '}' ;

atomic : ATOMICTYPE '{' element* '}' ;

composite : COMPOSITE_DEFINITION? ID '{' element* '}' ;

element : property | port | atomic | composite | adjacency ;

adjacency : ADJACENCY portName ',' portName ;

portName : (hostId '.')? portId ;

hostId : id ;

portId : id ;

value : STRING | NUMBER | id ;

ATOMICTYPE : 'host' | 'ofx' | 'link' | 'ExternalDomain' ;
COMPOSITE_DEFINITION : 'type' ;
PORT : 'port' ;
ADJACENCY : 'adjacency' ;

ID : [a-zA-Z_] [a-zA-Z0-9_\-]* ;
NUMBER : '-'? [0-9]+ ('.' [0-9]+)? ([eE] [+\-]? [0-9]+)? ;
STRING : '"' ( '\\' . | ~["\\\r\n] )* '"' | '\'' ( '\\' . | ~['\\\r\n] )* '\'' ;

LINE_COMMENT : '//' ~[\r\n]* -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
WS : [ \t\r\n;]+ -> skip ;
