-- The dictionary of JustInputService: the words with their typed keys (key, then key1 to key5
-- for the further characters of a phrase; null past the last), and the saved study mode.
create table words (
	value text,
	key text,
	key1 text,
	key2 text,
	key3 text,
	key4 text,
	key5 text,
	rank integer,
	score integer,
	user_define integer
);

create table config (
	field text,
	value text
);

insert into config (field, value) values ('studyMode', 'false');

-- A small sample dictionary, so that a new user gets candidates.
insert into words (value, key, key1, key2, rank, score, user_define) values
	('中', 'zhong', null, null, 90, 0, 0),
	('国', 'guo', null, null, 80, 0, 0),
	('人', 'ren', null, null, 85, 0, 0),
	('民', 'min', null, null, 60, 0, 0),
	('这', 'zhe', null, null, 95, 0, 0),
	('张', 'zhang', null, null, 50, 0, 0),
	('我', 'wo', null, null, 99, 0, 0),
	('们', 'men', null, null, 70, 0, 0),
	('中国', 'zhong', 'guo', null, 90, 0, 0),
	('人民', 'ren', 'min', null, 80, 0, 0),
	('我们', 'wo', 'men', null, 95, 0, 0),
	('中国人', 'zhong', 'guo', 'ren', 70, 0, 0);
